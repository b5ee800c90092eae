/*
 * Loads the member F7 selection parameter, either from the page cache or from the form's custom
 * show parameters. In both places the parameter is stored as a JSON string next to the name of a
 * concrete AbstractMemberF7Parameter subclass, and it is parsed back into that subclass.
 * loadF7Parameter checks the parameter and loads its data. It then writes the model id, dimension
 * id and dimension number to the cache and caches the parameter again under a new version.
 * returnSelectedData later hands the user's selection back to the parent view and closes the
 * dialog.
 */
package kd.epm.epbs.formplugin.member.f7.face;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public interface IMemberF7Parameter {

    /**
     * 加载F7参数：
     * <br/>
     * 先从cache获取，没有则从页面参数获取
     *
     * @param formView
     * @param pageCache
     * @return
     */
    default AbstractMemberF7Parameter loadF7Parameter(@NotNull IFormView formView, @NotNull IPageCache pageCache) {
        // 可能是第一次加载
        AbstractMemberF7Parameter f7Parameter = getF7FromCache(pageCache);
        // The cache is read first, so a parameter already cached for this page wins over the show
        // parameters, which are only used on the first load.
        if (f7Parameter == null) {// cache中没有，从page参数获取
            f7Parameter = getF7FromPageParam(formView);
        }
        if (f7Parameter == null) {// 参数错误
            formView.showTipNotification(ResManager.loadKDString("维度成员f7初始化失败（参数为空）", "IMemberF7Parameter_0", "epm-epbs-formplugin", new Object[0]));
        } else {// f7参数有效
            // check and loadData run before anything is cached, so the JSON cached below holds the
            // object's state after loading.
            f7Parameter.check();
            f7Parameter.loadData();

            // getModelIdByCache and getDimensionIdByCache read these keys back; IDUtils turns the
            // Long ids into strings for storage.
            pageCache.put("KEY_MODEL_ID", IDUtils.toString(f7Parameter.getModelId()));
            pageCache.put("dimensionId", IDUtils.toString(f7Parameter.getDimensionId()));
            pageCache.put("dimensionNumber", f7Parameter.getDimensionNumber());

            // 缓存参数
            this.cacheF7Parameter(pageCache, f7Parameter);
        }
        return f7Parameter;
    }

    /**
     * Returns null when the key is missing or empty, for example before loadF7Parameter has
     * succeeded on this page.
     */
    default Long getModelIdByCache(@NotNull IPageCache pageCache) {
        String _modelId = pageCache.get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(_modelId)) {
            return IDUtils.toLong(_modelId);
        }
        return null;
    }

    default Long getDimensionIdByCache(@NotNull IPageCache pageCache) {
        String _dimensionId = pageCache.get("dimensionId");
        if (StringUtils.isNotEmpty(_dimensionId)) {
            return IDUtils.toLong(_dimensionId);
        }
        return null;
    }

    /**
     * 从缓存中提取f7参数：
     *
     * @param pageCache
     * @return
     */
    default AbstractMemberF7Parameter getF7FromCache(@NotNull IPageCache pageCache) {
        String _f7Param = pageCache.get("Member_F7_Cache");
        String _f7ParamClassName = pageCache.get("Member_F7_Cache_ClassName");

        // Both entries must be present, and cacheF7Parameter always writes them together.
        if (_f7Param != null && _f7ParamClassName != null) {
            try {
                // Passing false loads the class without running its static initializers.
                // asSubclass throws ClassCastException for a class that does not extend
                // AbstractMemberF7Parameter, and that error, like a missing class, is rethrown as
                // KDBizException.
                Class<? extends AbstractMemberF7Parameter> f7ParamClass = Class.forName(_f7ParamClassName, false, IMemberF7Parameter.class.getClassLoader())
                        .asSubclass(AbstractMemberF7Parameter.class);
                return JSON.parseObject(_f7Param, f7ParamClass);
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new KDBizException(e, new ErrorCode("", ""));
            }
        }
        return null;
    }

    /**
     * 从页面参数中获取f7参数
     *
     * @param formView
     * @return
     */
    default AbstractMemberF7Parameter getF7FromPageParam(@NotNull IFormView formView) {
        // The two values are cast to String outside the try block, so a value of another type
        // fails with ClassCastException and not KDBizException.
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        String _f7Param = (String) customParams.get("Member_F7_Param");
        String _f7ParamClassName = (String) customParams.get("Member_F7_Param_ClassName");
        // Without them there is no parameter, and loadF7Parameter shows its tip.
        if (_f7Param == null || _f7ParamClassName == null) {
            return null;
        }
        try {
            Class<? extends AbstractMemberF7Parameter> f7ParamClass = Class.forName(_f7ParamClassName, false, IMemberF7Parameter.class.getClassLoader())
                    .asSubclass(AbstractMemberF7Parameter.class);
            return JSON.parseObject(_f7Param, f7ParamClass);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new KDBizException(e, new ErrorCode("", ""));
        }
    }

    /**
     * 缓存f7参数对象
     *
     * @param pageCache
     * @param f7Parameter
     */
    default void cacheF7Parameter(@NotNull IPageCache pageCache, @NotNull AbstractMemberF7Parameter f7Parameter) {
        // Every cache write gets a fresh id from genGlobalLongId as its version. The version is
        // also stored under its own key, so it can be read without parsing the whole parameter.
        f7Parameter.setVersion(DBServiceHelper.genGlobalLongId());

        pageCache.put("Member_F7_Cache", JSON.toJSONString(f7Parameter));
        pageCache.put("Member_F7_Cache_ClassName", f7Parameter.getClass().getTypeName());

        this.cacheF7ParamVersion(pageCache, f7Parameter.getVersion().toString());
    }

    default void cacheF7ParamVersion(@NotNull IPageCache pageCache, @NotNull String version) {
        pageCache.put("Member_F7_Cache_Version", version);
    }

    default String getF7ParamVersion(@NotNull IPageCache pageCache) {
        return pageCache.get("Member_F7_Cache_Version");
    }

    /**
     * 返回选中数据：
     *
     * @param view
     * @param f7Param
     * @param selectData
     * @param dataParams
     */
    default void returnSelectedData(@NotNull IFormView view, @NotNull AbstractMemberF7Parameter f7Param, Map<String, List<String>> selectData, @NotNull Map<String, Object> dataParams) {

        // When selection is optional, a null or empty map is passed to the parent as is.
        if (f7Param.isMustSelected()) {// 必须选择时，判断数据
            if (selectData == null || selectData.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请选择数据。", "IMemberF7Parameter_1", "epm-epbs-formplugin", new Object[0]));
                // Returning here skips view.close(), so the dialog stays open and the user can
                // pick something.
                return;
            }
        }

        // 返回选中数据
        this.returnData(view, selectData, f7Param);
        view.close();
    }

    /**
     * Hook that subclasses can override; by default the map goes unchanged to the parent view.
     */
    default void returnData(@NotNull IFormView view, Map<String, List<String>> selectData, @NotNull AbstractMemberF7Parameter f7Param) {
        //传回父级
        view.returnDataToParent(selectData);
    }

}
