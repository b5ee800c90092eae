// Stand-in for the host API: plug-in of the role list: items bar_assign_left / bar_assign_right open the
// role-assign forms named by the list's show parameters formShowParm_RoleAssignFormName_left / _right,
// passing on the list's show parameters; formShowParm_show_unableInfo is shown as a tip on opening.
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class RoleListPlugin extends AbstractListPlugin {
    private static final String ITEM = "bar_assign_";

    @Override
    public void afterBindData(EventObject e) {
        String tip = (String) getView().getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (tip != null) {
            getView().showTipNotification(tip);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (evt.getItemKey().startsWith(ITEM)) {
            FormShowParameter list = getView().getFormShowParameter();
            FormShowParameter p = new FormShowParameter();
            p.setFormId((String) list.getCustomParam("formShowParm_RoleAssignFormName_" + evt.getItemKey().substring(ITEM.length())));
            p.setCustomParams(list.getCustomParams());
            getView().showForm(p);
        }
    }
}
