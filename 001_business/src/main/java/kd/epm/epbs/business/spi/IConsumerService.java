package kd.epm.epbs.business.spi;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * The receiving side of IPluginProviderService: a page that answers messages sent to it.
 *
 * @param <T> type of the data received
 * @param <K> type of the data answered
 */
public interface IConsumerService<T, K> {
    EpbsOperationResult<K> receiveMessage(IContext<T> context);
}
