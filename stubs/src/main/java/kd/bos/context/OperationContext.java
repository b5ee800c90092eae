// Stand-in for the host API: the operation being run on this thread. The stand-in form runtime
// runs no operation through it, so there is none.
package kd.bos.context;

public class OperationContext {
    private String formId;
    private String formName;
    private String opKey;
    private String opMethod;

    public static OperationContext get() {
        return null;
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
