/*
 * Registers the permission item lookup for an app by passing the configured property value to
 * PermItemFactory.
 */
package kd.epm.epbs.business.configuration.register;

import java.util.Map;

import kd.epm.epbs.business.configuration.factory.PermItemFactory;
import kd.epm.epbs.business.permission.model.PermItemBean;
import kd.epm.epbs.common.configuration.annotation.ConfigRegister;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.register.IPropRegister;

@ConfigRegister({AppConfigPropEnum.PERMITEM_FILE_PATH})
public class PermItemListRegister extends IPropRegister<Map<String, Map<String, PermItemBean>>> {

    // params goes to genPermItems unchanged, so it may list several semicolon-separated CSV or
    // xlsx resources. A CSV error aborts with KDBizException.
    @Override
    protected Map<String, Map<String, PermItemBean>> register(String appnum, AppConfigPropEnum propEnum, String params) {
        return PermItemFactory.genPermItems(params);
    }
}
