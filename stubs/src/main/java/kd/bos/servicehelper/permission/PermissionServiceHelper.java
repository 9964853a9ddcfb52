package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Stand-in for the platform's permission service. A user's orgs are the rows of perm_user_org
 * (user, org) in the store; a user with no such row may act for every org.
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
}
