// Stand-in for the consuming app (bgmd): its common service for epbs. QueryModelPerm answers the
// models on which the host grants the user the permission item of the entity: grants (bos_permgrant)
// of app bgmd whose dimension is the app's model entity.
package kd.epm.eb.mservice;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppBizServiceEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.mservice.EpbsBizCommonMsService;

@SDKMsService
public class EpbsBizCommonMsServiceImpl implements EpbsBizCommonMsService {

    @Override
    @SuppressWarnings("unchecked")
    public <T> EpbsContext<T> bizCommonMethod(EpbsContext context) {
        if (AppBizServiceEnum.getByName(context.getOpKey()) != AppBizServiceEnum.QueryModelPerm) {
            throw new KDBizException("bgmd: unsupported operation " + context.getOpKey());
        }
        Map<String, Object> p = (Map<String, Object>) context.getData();
        String app = AppTypeEnum.BGMD.getAppNum();
        QFilter f = new QFilter("userid", "=", p.get("userId")).and("entitynum", "=", p.get("entityNum"))
                .and("permitemid", "=", p.get("permItemId")).and("appid", "=", AppMetadataCache.getAppInfo(app).getId())
                .and("dimtype", "=", ConfigurationContext.INSTANCE.loadProp(app, AppConfigPropEnum.MODEL_FORM));
        Set<Long> modelIds = QueryServiceHelper.query("bos_permgrant", "dimid", f.toArray()).stream()
                .map(r -> r.getLong("dimid")).collect(Collectors.toSet());
        return new EpbsContext<>(context.getOpKey(), (T) modelIds);
    }
}
