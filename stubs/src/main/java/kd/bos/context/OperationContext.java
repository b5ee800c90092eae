// Stand-in for the host API: the operation being run on this thread. The form runtime sets it
// around an operation; a caller doing the host's part sets it with set. A request's end drops it.
package kd.bos.context;

import kd.bos.util.ThreadLocals;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocals.create(() -> null);
    private String formId;
    private String formName;
    private String opKey;
    private String opMethod;

    public OperationContext(String formId, String formName, String opKey, String opMethod) {
        this.formId = formId;
        this.formName = formName;
        this.opKey = opKey;
        this.opMethod = opMethod;
    }

    public static OperationContext get() {
        return CURRENT.get();
    }

    /** Makes op the operation of this thread (null: none). */
    public static void set(OperationContext op) {
        CURRENT.set(op);
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpMethod() {
        return opMethod;
    }
}
