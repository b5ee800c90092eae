// Stand-in for the host API: plug-in of the role edit form.
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class RoleEditNewPlugin extends AbstractFormPlugin {
}
