// Stand-in for the host API: plug-in of the role-assign forms: their list shows the dimension objects (models)
// whose ids the page-cache entry CustomFilter_DimObjIds holds as a JSON array, and none when it is unset.
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class RoleAssignPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        String ids = getView().getPageCache().get("CustomFilter_DimObjIds");
        e.getQFilters().add(new QFilter("id", "in", ids == null ? Collections.emptyList() : JSON.parseArray(ids, Long.class)));
    }
}
