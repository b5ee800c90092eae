/*
 * Keeps the user's selected members in the page cache. The map is turned into JSON,
 * GZIP-compressed and Base64-encoded under one key, and getSelectedIdsFromCache reverses those
 * steps. The map is keyed by member id string. Each value is an eight-slot list: id, number, name,
 * scope, type, long number, level and exclude flag. The two putSelectedMember overloads fill that
 * map, from DynamicObject rows or from a SelectedMember.
 */
package kd.epm.epbs.formplugin.member.f7.face;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public interface ISelectedF7Cache {

    /**
     * 缓存选中的成员：
     * <br/>
     * 1、缓存 k/v格式
     * <br/>
     * 2、压缩过程
     *
     * @param pageCache
     * @param selectMembers
     */
    default void cacheSelectMember(@NotNull IPageCache pageCache, Map<String, List<String>> selectMembers) {
        // A null or empty map removes the key, so getSelectedIdsFromCache returns a new empty map
        // instead of decoding anything.
        if (selectMembers == null || selectMembers.isEmpty()) {
            pageCache.remove("LIST_MEMBER_CACHE_SELECT");
        } else {
            pageCache.put("LIST_MEMBER_CACHE_SELECT", SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selectMembers))));
        }
    }

    default LinkedHashMap<String, List<String>> getSelectedIdsFromCache(@NotNull IPageCache pageCache) {
        // 获取缓存——> 反序列化
        String _cacheStr = pageCache.get("LIST_MEMBER_CACHE_SELECT");
        LinkedHashMap<String, List<String>> selectMembers;
        if (StringUtils.isNotEmpty(_cacheStr)) {
            _cacheStr = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
            // The raw LinkedHashMap class gives fastjson no element types, so the values are
            // whatever it builds for JSON arrays.
            selectMembers = JSON.parseObject(_cacheStr, LinkedHashMap.class);
        } else {
            selectMembers = new LinkedHashMap<>();
        }
        return selectMembers;
    }

    /**
     * Each row is keyed by its "id" field, so a repeated id replaces the earlier entry. Rows fill
     * only id, number, name and type, and leave scope, long number, level and exclude as null.
     */
    default void putSelectedMember(@NotNull Map<String, List<String>> selectMembers, Collection<?> objects, @NotNull String memberType) {
        if (objects == null || objects.isEmpty()) return;

        for (Object _object : objects) {
            if (_object instanceof DynamicObject) {
                String pk = ((DynamicObject) _object).getString("id");
                String number = ((DynamicObject) _object).getString("number");
                String name = ((DynamicObject) _object).getString("name");
                selectMembers.put(pk, Arrays.asList(pk, number, name, null, memberType, null, null, null));
            } else {
                // A non-DynamicObject element stops the loop, and entries already put stay in the
                // map.
                throw new IllegalStateException();
            }
        }
    }

    default void putSelectedMember(@NotNull Map<String, List<String>> selectMembers, SelectedMember member) {
        if (member == null) return;

        String pk = IDUtils.toString(member.getId());
        selectMembers.put(pk, Arrays.asList(
                pk,
                member.getNumber(),
                member.getName(),
                member.scope(),
                member.getType(),
                member.getLongNumber(),
                String.valueOf(member.getLevel()),
                member.isExclude() ? "1" : "0"
        ));
    }
}
