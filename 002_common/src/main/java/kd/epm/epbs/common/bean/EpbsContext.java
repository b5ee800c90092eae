/*
 * Pairs an operation key with its payload; both are set once at construction. Serializing an
 * instance also requires the payload to be serializable.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * 执行上下文：流程标识及业务数据
 */
public class EpbsContext<T> implements IContext<T>, Serializable {
    private static final long serialVersionUID = 1L;
    private final String opKey;
    private final T data;

    public EpbsContext(String opKey, T data) {
        this.opKey = opKey;
        this.data = data;
    }

    @Override
    public String getOpKey() {
        return opKey;
    }

    @Override
    public T getData() {
        return data;
    }
}
