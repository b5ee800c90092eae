// Stand-in for the host API: base of a bill's web API plug-in; the host hands the request's
// parameters to doCustomService and returns its result to the caller.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin {
    public abstract ApiResult doCustomService(Map<String, Object> params);
}
