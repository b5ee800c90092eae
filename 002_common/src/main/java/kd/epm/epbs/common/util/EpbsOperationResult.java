package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * Outcome of an operation: success flag, message and optional data. The no-argument form is a
 * success without message.
 */
public class EpbsOperationResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String msg;
    private T data;

    public EpbsOperationResult() {
    }

    public EpbsOperationResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public EpbsOperationResult(boolean success, String msg, T data) {
        this(success, msg);
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
