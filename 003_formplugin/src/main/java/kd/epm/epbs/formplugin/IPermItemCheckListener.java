/*
 * Default permission check for a button key. Pages whose entity uses model-based permission
 * control must have a model chosen; then the app id is defaulted to epbs and PermItemHelper
 * decides. A failure in either step throws a KDBizException with a localized message. Implementers
 * supply the view and, on model pages, override getModelId.
 */
package kd.epm.epbs.formplugin;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.permission.funcPerm.PermItemHelper;

/**
 * 功能权限点检查
 *
 */
public interface IPermItemCheckListener {

	IFormView getView();


	/**
	 * 获取当前模型ID
	 * 如果需要根据模型来判断权限点，而且是模型权限控制的功能页面，必须重写实现
	 */
	default long getModelId() {
		return 0L;
	}

	/**
	 * 是否使用模型功能中心权限控制
	 */
	default boolean isModelFuncPage() {
		String formId = null;
		if (getView().getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
			formId = parameter.getBillFormId();
		} else {
			formId = getView().getFormShowParameter().getFormId();
		}
		// A list page is judged by its bill form id; the control type is compared as a string.
		return "DIM_EPM_MODEL".equals(String.valueOf(EntityMetadataCache.getPermissionControlType(formId)));
	}

	default void checkOperationPerm(String btnKey) {
		// With the default getModelId of 0, this throws on every model page unless the implementer
		// overrides it.
		if ( isModelFuncPage() && Objects.equals(getModelId(), 0L) )
			throw new KDBizException(ResManager.loadKDString("请选择体系。", "IPermItemCheckListener_1", "epm-epbs-formplugin", new Object[0]));
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String appId = formShowParameter.getAppId();
		// The app id is written into the view's own show parameter, so the default stays for later
		// reads.
		if(appId == null){
			formShowParameter.setAppId("epbs");
		}
		boolean check = PermItemHelper.SERVICE.check(getView(), btnKey, getModelId());
		if(!check){
			throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "IPermItemCheckListener_2", "epm-epbs-formplugin", new Object[0]));
		}
	}
}
