/*
 * Edit form for a common type record. After binding, it fills the appnum dropdown from the cached
 * app types. After a save of a new record passes validation, it moves the record to the end of the
 * ordering for its category and app. The show status is captured in beforeDoOperation, so
 * afterDoOperation can tell a first save from a later edit.
 */
package kd.epm.epbs.formplugin.bd.commontype;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.commontype.CommonTypeHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.AppUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

public class CommonTypeEditPlugin extends AbstractFormPlugin {

    /**
     * Set before each operation and read after it, so that only records opened as new are
     * reordered.
     */
    private OperationStatus status;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ComboEdit comboEdit = this.getControl("appnum");
        List<ComboItem> apps = Lists.newArrayList();
        for (AppTypeEnum appType : AppUtils.getAppTypesCache()) {
            apps.add(new ComboItem(new LocaleString(appType.getDesc()), appType.getAppNum()));
        }
        // These items replace the dropdown's options: each label is the app's description and each
        // value is its app number.
        comboEdit.setComboItems(apps);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        status = getView().getFormShowParameter().getStatus();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Success is taken from the validation result, not from the overall operation result.
        boolean isSuccess = args.getOperationResult().getValidateResult().isSuccess();
        if ( args.getSource() instanceof Save && isSuccess && OperationStatus.ADDNEW == status) {
            DynamicObject entity = getModel().getDataEntity();
            QFilter filter = CommonTypeHelper.getCommonQfilter(entity.getString("category"), entity.getString("appnum"));
            // Fetches only the single row with the highest sequence among records of the same
            // category and app; the record just saved may be that row.
            DynamicObjectCollection list = QueryServiceHelper.query(entity.getDataEntityType().getName(), "id,sequence", filter.toArray(), "sequence desc", 1);
            if ( CollectionUtils.isNotEmpty(list) ) {
                long sequence = list.get(0).getLong("sequence");
                // If the top row is another record, say with sequence 7, the new record is
                // reloaded and saved with 8; if the new record is already on top, nothing changes.
                if ( list.get(0).getLong("id") != entity.getLong("id") ) {
                    DynamicObject saveEntity = BusinessDataServiceHelper.loadSingle(entity.getLong("id"), entity.getDataEntityType().getName());
                    saveEntity.set("sequence", sequence +1);
                    SaveServiceHelper.save(new DynamicObject[]{saveEntity});
                }
            }
        }
    }
}
