/*
 * Decides whether the current user may use a button on a form. Permission items come from a
 * PermItemListRegister, looked up in findBean by app, then form id, then button key; if no item is
 * registered, the check passes. A found item goes through check(bean, ...), which lets forms
 * outside the current app's reach pass and otherwise asks PermissionServiceHelper through
 * checkPermission, where a result of 0 means denied. Both public check overloads end in that path.
 */
package kd.epm.epbs.business.permission.funcPerm;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.configuration.register.PermItemListRegister;
import kd.epm.epbs.business.permission.model.PermItemBean;
import kd.epm.epbs.common.configuration.register.PropRegisterFactory;

import org.jetbrains.annotations.NotNull;

/**
 * 功能权限点服务
 */
public class FuncPermItemService {


    /**
     * Created once per service instance through the factory and shared by every lookup.
     */
    private PermItemListRegister register = PropRegisterFactory.createInstance(PermItemListRegister.class);


    /**
     * 取得PermItemBean
     * @param formId formId
     * @param appId appId
     * @param btnKey btnKey
     * @return PermItemBean
     */
    protected PermItemBean findBean(String formId, String appId, String btnKey) {
        // getResult maps form ids to button-key maps; a form with no entry yields null.
        Map<String, PermItemBean> map = register.getResult(appId).get(formId);
        if (map != null) {
            return map.get(btnKey);
        }
        return null;
    }


    /**
     * 权限校验
     *
     * @param formView formView
     * @param btnKey   btnKey
     * @return true-校验通过，false-校验不通过
     */
    public boolean check(IFormView formView, String btnKey, long modelId) {
        PermItemBean bean = null;
        String appId = formView.getFormShowParameter().getAppId();
        // In a list view the bill form is tried first, so a row action is checked against the
        // bill's form; the view's own entity id is the fallback.
        if (formView.getFormShowParameter() instanceof ListShowParameter) {
            //解决列表下点击某一行数据，某一行所在的表单的权限判断
            ListShowParameter parameter = (ListShowParameter) formView.getFormShowParameter();
            bean = this.findBean(parameter.getBillFormId(), appId, btnKey);
        }
        if (bean == null) {
            bean = this.findBean(formView.getEntityId(), appId, btnKey);
        }
        // No registered permission item for this button means there is nothing to enforce.
        if (bean == null) {
            return true;
        }
        return check(bean, appId, modelId);
    }

    /**
     * 判断当前模型是否是模型管理员
     *
     * @param modelId modelId
     */
    private boolean isModelManager(long modelId) {
        // Returns false for every model id, so the model-manager shortcut in check never passes a
        // request.
        return false;
    }


    /**
     * 权限校验
     *
     * @param bean bean
     * @return true-校验通过，false-校验不通过
     */
    protected boolean check(PermItemBean bean, String curAppId, long modelId) {
        if (isModelManager(modelId)) {
            // 模型管理员
            return true;
        }
        PermissionControlType pct = EntityMetadataCache.getPermissionControlType(bean.getTarFormId());
        if (pct != null) {
            // The app-scope shortcut applies only when the target form declares publish apps.
            List<String> publishApps = pct.getPublishApps();
            if (publishApps != null) {
                String appId = BizAppServiceHelp.getAppIdByFormNum(bean.getTarFormId());
                String currAppId = AppMetadataCache.getAppInfo(curAppId).getId();
                if (!currAppId.equals(appId) && !publishApps.contains(currAppId)) {
                    //如果当前应用和表单对应的应用ID不一样,并且当前应用ID没有在表单对应应用的发布范围内
                    return true;
                }
            }
        }



        int permResult = checkPermission(modelId, AppMetadataCache.getAppInfo(curAppId).getId(), bean);
        // Only a result of exactly 0 denies; any other value passes.
        if (permResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    protected int checkPermission(long modelId, String appId, PermItemBean bean) {
        int permResult;
        // On the Galaxy system the check uses the bos_org dimension with id 0, and modelId is not
        // used.
        if (PermItemHelper.isGalaxySystem()) {
            permResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "bos_org", 0L, appId, bean.getTarFormId(),
                    bean.getPermItemId());
        } else {
            // Model id 0 uses the DIM_NULL dimension; any other id is checked within the
            // epbs_model dimension for that model.
            String permIsoDimType = modelId == 0 ? "DIM_NULL" :
                    "epbs_model";
            permResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    permIsoDimType, modelId, appId, bean.getTarFormId(),
                    bean.getPermItemId());
        }
        return permResult;
    }

    /**
     * 校验权限
     * @param formId formId
     * @param btnKey btnKey
     * @param modelId modelId
     * @return 权限校验结果
     */
    public boolean check(@NotNull String formId, @NotNull String btnKey, @NotNull long modelId,
                         @NotNull String appId) {
        // An empty formId or appId passes as well, not only an empty btnKey.
        if (StringUtils.isEmpty(btnKey) || StringUtils.isEmpty(formId) || StringUtils.isEmpty(appId)) {
            //btnKey为空时无法校验，直接返回true
            return Boolean.TRUE;
        }
        // The same appId is both the register key here and the app passed to AppMetadataCache in
        // check.
        PermItemBean bean = this.findBean(formId, appId, btnKey);
        if (bean == null) {
            return true;
        }
        return this.check(bean, appId, modelId);
    }

}
