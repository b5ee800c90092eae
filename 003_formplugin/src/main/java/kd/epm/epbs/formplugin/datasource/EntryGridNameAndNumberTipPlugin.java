/*
 * Fills the modal tip shown when a data source delete is blocked. After new data is created, it
 * reads the title and the serialized collection passed as custom parameters and puts the title in
 * the label. It then adds one row to the tip entry grid for each referencing model.
 */
package kd.epm.epbs.formplugin.datasource;

import java.util.Collection;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class EntryGridNameAndNumberTipPlugin extends AbstractFormPlugin {
    private static final String TIP = "tip";
    private static final String TITLE = "title";

    //注册加载对象
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String title = (String)customParams.get("title");
        Collection<DynamicObject> referencingModels = ObjectSerialUtil.deSerializedBytes(customParams.get("collection").toString());

        Label label = this.getControl(TITLE);
        label.setText(title);
        for (DynamicObject modelRow : referencingModels) {
            int index = this.getModel().createNewEntryRow("tip");
            this.getModel().setValue("number", modelRow.get("shownumber"), index);
            this.getModel().setValue("name", modelRow.get("name"), index);
            // The app type column shows the description of the enum found by the model's appnum,
            // not the raw code.
            this.getModel().setValue("apptype", AppTypeEnum.getEnumByAppnum(modelRow.getString("appnum")).getDesc(), index);
        }

    }
}
