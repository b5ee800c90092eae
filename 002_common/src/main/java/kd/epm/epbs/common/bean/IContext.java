package kd.epm.epbs.common.bean;

/**
 * @description 记录执行上下文
 */
public interface IContext<T> {

    /**
     * 返回当前的流程
     */
    String getOpKey();

    /**
     * 业务的存储数据对象
     */
    T getData();

}
