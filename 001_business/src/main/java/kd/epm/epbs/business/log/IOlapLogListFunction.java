package kd.epm.epbs.business.log;

/**
 * olap日志自定义扩展
 */
public interface IOlapLogListFunction {

    /**
     * 可以自定义映射成员显示编码
     * @param dimNumber 维度编码
     * @param memberNumber 成员编码
     * @return 成员编码
     */
    String dealMemberNumber(String dimNumber, String memberNumber);
}
