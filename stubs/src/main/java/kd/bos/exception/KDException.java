// Stand-in for the host API: host exception carrying an error code; the message is the code's
// pattern filled with the arguments (with no argument, the cause's message fills "{0}").
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {
    public KDException(String message) {
        this(null, new ErrorCode("", message));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(cause, errorCode, args), cause);
    }

    private static String format(Throwable cause, ErrorCode code, Object[] args) {
        Object[] a = (args == null || args.length == 0) && cause != null ? new Object[]{cause.getMessage()} : args;
        return ResManager.loadKDString(code.getMessage(), code.getCode(), "bos", a);
    }
}
