/*
 * Declares the generic context-in, context-out service that AppBizServiceHelper dispatches to by
 * this interface's simple name.
 */
package kd.epm.epbs.common.mservice;

import kd.epm.epbs.common.bean.EpbsContext;

public interface EpbsBizCommonMsService {

    String BizCommonMsService = EpbsBizCommonMsService.class.getSimpleName();
    String BizCommonMethod = "bizCommonMethod";

    <T> EpbsContext<T> bizCommonMethod(EpbsContext context);
}
