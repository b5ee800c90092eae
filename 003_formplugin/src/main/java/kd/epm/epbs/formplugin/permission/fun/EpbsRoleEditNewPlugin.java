package kd.epm.epbs.formplugin.permission.fun;

import kd.bos.permission.formplugin.plugin.RoleEditNewPlugin;

/**
 * @description	角色编辑表单
 */
public class EpbsRoleEditNewPlugin extends RoleEditNewPlugin {
}
