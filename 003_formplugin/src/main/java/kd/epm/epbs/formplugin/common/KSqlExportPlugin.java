/*
 * Exports KSQL for the list's entity through MetadataKsqlBuilder and passes the generated URL to
 * the view's download. btn_exportksql limits the export to the selected rows by id, and
 * btn_exportallksql exports without a filter.
 */
package kd.epm.epbs.formplugin.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.multilingual.MetadataKsqlBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class KSqlExportPlugin extends AbstractBaseListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case "btn_exportksql":
                exportKsql(false);
                break;
            case "btn_exportallksql":
                exportKsql(true);
                break;
        }
    }

    private void exportKsql(boolean isAll) {
        // Stays null for the export-all button, and is then passed on as a null filter array.
        QFilter filter = null;
        BillList billlist = this.getControl("billlistap");
        if(!isAll){
            Object[] selectedIds = billlist.getSelectedRows().getPrimaryKeyValues();
            // With no rows selected, a tip is shown and no URL is generated.
            if(selectedIds == null || selectedIds.length == 0){
               getView().showTipNotification(ResManager.loadKDString("请选择需要导出的记录。","KSqlExportPlugin_0","epm-epbs-formplugin"));
               return;
            }
            // Selected primary keys become a single id-in filter, so only those records are
            // exported.
            filter = new QFilter("id","in",selectedIds);
        }
        String url = new MetadataKsqlBuilder(billlist.getEntityId())
                .setFilter(filter != null ? filter.toArray() : null)
                .genKsqlDownloadUrl();
        getView().download(url);
    }
}
