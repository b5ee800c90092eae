package kd.epm.epbs.common.page;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 跨页面调用：在目标页面（父页面，或本页面缓存的 pageId 中表单为 targetFormId 的子页面）的插件上执行方法，收集返回值
 */
public class CommandParam {
    private static final Dispatcher DISPATCHER = new Dispatcher();

    private final String sourceFormId;
    private final String targetFormId;
    private final String methodName;
    private final Object[] args;
    private boolean invokeParent;
    private final List<Object> result = new ArrayList<>();

    public CommandParam(String sourceFormId, String targetFormId, String methodName, Object[] args) {
        this.sourceFormId = sourceFormId;
        this.targetFormId = targetFormId;
        this.methodName = methodName;
        this.args = args == null ? new Object[0] : args;
    }

    public void setIsInvokeParent() {
        this.invokeParent = true;
    }

    /**
     * What the called methods returned, in page and plug-in order; plug-ins without the method add nothing.
     */
    public List<Object> getResult() {
        return result;
    }

    public Dispatcher getDispatcher() {
        return DISPATCHER;
    }

    public static class Dispatcher {

        /**
         * With an empty target form id every page in the pool is called.
         */
        public void dispatch(IFormView formView, CommandParam param) {
            List<IFormView> targets = new ArrayList<>();
            if (param.invokeParent) {
                targets.add(formView.getParentView());
            } else {
                InteractivePageUtil.getPagePool(formView.getPageCache()).forEach((pageId, formId) -> {
                    if (StringUtils.isEmpty(param.targetFormId) || param.targetFormId.equals(formId)) {
                        targets.add(formView.getView(pageId));
                    }
                });
            }
            Class<?>[] types = new Class<?>[param.args.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = param.args[i] == null ? Object.class : param.args[i].getClass();
            }
            for (IFormView target : targets) {
                if (target == null) {
                    continue;
                }
                for (Object plugIn : target.getPlugIns()) {
                    Method method = MethodUtils.getMatchingAccessibleMethod(plugIn.getClass(), param.methodName, types);
                    if (method != null) {
                        try {
                            param.result.add(method.invoke(plugIn, param.args));
                        } catch (InvocationTargetException e) {
                            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
                        } catch (IllegalAccessException e) {
                            throw new KDBizException(param.sourceFormId + " -> " + param.methodName + ": " + e.getMessage());
                        }
                    }
                }
            }
        }
    }
}
