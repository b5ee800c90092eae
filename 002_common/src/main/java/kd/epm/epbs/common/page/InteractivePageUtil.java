/*
 * Tracks child pages opened from a form in one page-cache entry that holds a JSON map from
 * generated page id to form id. getPageIdAndCache adds entries, removePageIdAndCache and closePage
 * drop every entry for a form id, and getPagePool reads the map. Each write reserializes the whole
 * map under the same key. invoke hands a command to the dispatcher carried by the command
 * parameter.
 */
package kd.epm.epbs.common.page;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

import org.apache.commons.lang.RandomStringUtils;

public class InteractivePageUtil {

    private final static String PAGE_POOL = "pagePool";

    /**
     * 向缓存中添加pageId
     * @param pageCache
     * @param formId
     * @return
     */
    public static String getPageIdAndCache(IPageCache pageCache, String formId) {
        return getPageIdAndCache(pageCache, formId, false);
    }

    public static String getPageIdAndCache(IPageCache pageCache, String formId, boolean isDistinct) {
        // The page id is the form id followed by 10 random alphanumeric characters, so form "abc"
        // gives "abc" plus ten characters, differing on each call.
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
        String cache = pageCache.get(PAGE_POOL);
        Map<String, String> map = new HashMap<>();
        if (cache != null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
            // When isDistinct is set, earlier page ids for the same form id are removed first,
            // leaving at most one entry for that form.
            if (isDistinct) {
                map.entrySet().removeIf(p -> Objects.equals(formId, p.getValue()));
            }
        }
        map.put(pageId, formId);
        pageCache.put(PAGE_POOL, SerializationUtils.toJsonString(map));
        return pageId;
    }

    public static void removePageIdAndCache(IPageCache pageCache, String formId) {
        String cache = pageCache.get(PAGE_POOL);
        if (cache != null) {
            Map<String, String> map = SerializationUtils.fromJsonString(cache, Map.class);
            map.entrySet().removeIf(p -> Objects.equals(formId, p.getValue()));
            pageCache.put(PAGE_POOL, SerializationUtils.toJsonString(map));
        }
    }

    public static void closePage(IFormView formView, String formId) {
        Map<String, String> pagePool = getPagePool(formView.getPageCache());
        // Matching entries are removed even when the child view no longer exists; only live views
        // are closed and their action is sent through the parent view.
        pagePool.entrySet().removeIf(p -> {
            if (formId.equals(p.getValue())) {
                IFormView childFormView = formView.getView(p.getKey());
                if (childFormView != null) {
                    childFormView.close();
                    formView.sendFormAction(childFormView);
                }
                return true;
            }
            return false;
        });
        // The pruned map must be written back because getPagePool returns a deserialized copy, not
        // the cache itself.
        formView.getPageCache().put(PAGE_POOL, SerializationUtils.toJsonString(pagePool));
    }

    /**
     * 从缓存中获取pageId
     * @param pageCache
     * @return
     */
    public static Map<String, String> getPagePool(IPageCache pageCache) {
        String cache = pageCache.get(PAGE_POOL);
        if (cache != null) {
            return SerializationUtils.fromJsonString(cache, Map.class);
        }
        // A missing entry yields an empty mutable map, so callers can add to it without a null
        // check.
        return new HashMap<>(16);
    }

    public static void invoke(IFormView formView, CommandParam commandParam) {
        commandParam.getDispatcher().dispatch(formView, commandParam);
    }
}
