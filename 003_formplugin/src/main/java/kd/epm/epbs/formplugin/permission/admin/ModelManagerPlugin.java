package kd.epm.epbs.formplugin.permission.admin;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 模型管理Plugin
 */
public class ModelManagerPlugin extends AbstractBaseListPlugin {

}
