/*
 * Reads the user-group membership entity bos_usergroupstaff in both directions. It returns the
 * group ids a user belongs to, the user ids in a set of groups, and user detail rows for groups
 * chosen by a filter or an id list. Only the single-user lookup caches its result, per thread and
 * keyed by user id.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * 分配用户组用户
 */
public class UserDistributeServiceHelper {

    /**
     * Field path that is both selected and read back when collecting member user ids.
     */
    private static final String USER = "user.id";

    /**
     * Field path that the single-user lookup selects and then reads back under this same string,
     * so the two uses must stay identical.
     */
    private static final String USER_GROUP_ID = "usergroup.id";

    public static Set<Long> queryAllGroupByUserId(long userId) {
        final String CACHE_KEY = "usergroup";
        // The key is "usergroup" followed by the id, so user 42 maps to usergroup42. A hit skips
        // the query and returns the set stored earlier in this thread.
        if (ThreadCache.exists(CACHE_KEY + userId)) {
            return ThreadCache.get(CACHE_KEY + userId);
        }
        Set<Long> usergroupIdList = new HashSet<>();
        QFilter userFilter = new QFilter("user", "=", userId);
        // Only the values of the loaded map are read, each adding its group id. A user in no group
        // therefore yields an empty set, which is still cached below.
        BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", USER_GROUP_ID, new QFilter[]{userFilter})
                .values().forEach(e -> usergroupIdList.add(e.getLong(USER_GROUP_ID)));
        ThreadCache.put(CACHE_KEY + userId, usergroupIdList);
        return usergroupIdList;
    }

    /**
     * Takes group ids and returns the ids of users who are staff in any of them. The set collapses
     * duplicate users, and nothing is cached here.
     */
    public static Set<Long> queryAllGroupByUserId(Set<Long> userGrpIds) {
        // 查询用户
        Set<Long> userIds = Sets.newHashSetWithExpectedSize(userGrpIds.size());
        QFBuilder userQFBuilder = new QFBuilder(USER_GROUP_ID, "in", userGrpIds);
        BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", USER, userQFBuilder.toArray()).values()
                .forEach(e -> userIds.add(e.getLong(USER)));
        return userIds;
    }

    /**
     * The caller's filter picks the membership rows. Each row gives the user id under user, and
     * the user's name, phone, email and number under short alias columns.
     */
    public static DynamicObjectCollection queryAllUsersByGroup(QFilter filter) {
        return QueryServiceHelper.query("bos_usergroupstaff",
                "user,user.name as name,user.phone as phone,user.email as email,user.number as number",
                new QFilter[]{filter});
    }

    /**
     * Builds an in filter on usergroup, so rows come back for the members of any listed group.
     */
    public static DynamicObjectCollection queryAllUsersByGroupIds(List<Long> userGroupIds) {
        QFilter userGroupFilter = new QFilter("usergroup", "in", userGroupIds);
        return queryAllUsersByGroup(userGroupFilter);
    }

}
