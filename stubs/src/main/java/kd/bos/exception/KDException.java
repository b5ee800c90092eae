// Stand-in for the host API: host exception carrying an error code; the message is the code's
// pattern filled with the arguments (with no argument, the cause's message fills "{0}").
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        this((Throwable) null, new ErrorCode("", message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(cause, errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    private static String format(Throwable cause, ErrorCode code, Object[] args) {
        if (code == null) {
            return cause == null ? null : cause.getMessage();
        }
        Object[] a = (args == null || args.length == 0) && cause != null ? new Object[]{cause.getMessage()} : args;
        return ResManager.loadKDString(code.getMessage(), code.getCode(), "bos", a);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
