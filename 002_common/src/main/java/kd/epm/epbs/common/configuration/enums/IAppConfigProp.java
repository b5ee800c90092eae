package kd.epm.epbs.common.configuration.enums;

/**
 * 联调接口
 */
public interface IAppConfigProp {
    /**
     * 获取配置键
     * @return 配置键
     */
    String getKey();

    /**
     * 默认值，用来获取实现类
     */
    String getDefaultValue();
}
