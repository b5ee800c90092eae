package kd.epm.epbs.common.configuration.factory;

import java.util.Map;

/**
 * 配置解析器接口
 */
public interface IConfigurationFactory {

    /**
     * 读取应用的配置
     *
     * @param appNum 应用编码
     * @return 配置项，无配置时为空
     */
    Map<String, String> init(String appNum);
}
