/*
 * Copies the string custom parameter CustomFilter_DimObjIds from the show parameter into this
 * view's page cache once new data is created.
 */
package kd.epm.epbs.formplugin.permission.admin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description	用户给角色赋权Plugin
 */
public class PermAssignUserRolePlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		// The parameter is cast rather than converted, so a non-string value fails the cast.
		super.afterCreateNewData(e);
		//由《角色用户管理》穿透带来的过滤条件
		getView().getPageCache().put("CustomFilter_DimObjIds", (String) getView().getFormShowParameter().getCustomParam("CustomFilter_DimObjIds"));
	}

}
