package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Stand-in for the platform's permission service. A user's orgs are the rows of perm_user_org
 * (user, org) in the store; a user with no such row may act for every org (the bos_org rows). A user's
 * function permissions are the rows of perm_user_function (user, entity, perm); a user with no such row
 * holds every function permission.
 */
public class PermissionServiceHelper {
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : DataStore.rows("perm_user_org")) {
            if (row.getLong("user") == userId) {
                orgs.add(row.getLong("org"));
            }
        }
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    /**
     * 1 when the user holds the permission item on the form (entity), else 0.
     */
    public static int checkFunctionPermission(long userId, String entityNum, String permItem) {
        boolean any = false;
        for (DynamicObject row : DataStore.rows("perm_user_function")) {
            if (row.getLong("user") == userId) {
                any = true;
                if (entityNum.equals(row.getString("entity")) && permItem.equals(row.getString("perm"))) {
                    return 1;
                }
            }
        }
        return any ? 0 : 1;
    }

    /**
     * The ids of the orgs the user may act for.
     */
    public static List<Long> getUserOrgs(long userId) {
        HasPermOrgResult result = getUserHasPermOrgs(userId, true);
        if (!result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        List<Long> all = new ArrayList<>();
        for (DynamicObject org : DataStore.rows("bos_org")) {
            all.add(org.getLong("id"));
        }
        return all;
    }
}
