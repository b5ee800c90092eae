/*
 * Lets a form view send a context to another form's receiveMessage method and get a typed result
 * back. The command carries the current entity id, the target form id and the context. It is
 * marked for the parent when the parent view is the target. The first result is returned only if
 * it is an EpbsOperationResult; otherwise a failure result saying "not found method!" is returned.
 */
package kd.epm.epbs.business.spi;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 *  跨页面数据操作抽象，可以在单据和列表之间数据传递 获取 操作
 * @param <T> 传入参数 param
 * @param <K> 返回结果类型
 */
public interface IPluginProviderService<T, K> {

    IFormView getView();

    default EpbsOperationResult<K> sendMessage(String targetFormId, IContext<T> context) {
        CommandParam commandParam = new CommandParam(getView().getEntityId(), targetFormId, "receiveMessage", new Object[]{context});
        //如果是列表视图，有父视图，如果此时触发parentPlugin.invoke需要标记处理，invokeModel 是 parent
        IFormView parentView = getView().getParentView();
        if((parentView!=null) && parentView.getEntityId().equals(targetFormId)){
            commandParam.setIsInvokeParent();
        }
        InteractivePageUtil.invoke(getView(), commandParam);

        if(!commandParam.getResult().isEmpty() &&  commandParam.getResult().get(0) instanceof EpbsOperationResult){
            return (EpbsOperationResult<K>) commandParam.getResult().get(0);
        }
        return new EpbsOperationResult<K>(false, "not found method!");
    }

    /**
     * Uses an empty target id, so the parent check matches only a parent view whose entity id is
     * also empty.
     */
    default EpbsOperationResult<K> sendMessage(IContext<T> context) {
        return sendMessage("", context);
    }
}
