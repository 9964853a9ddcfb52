package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

/**
 * Stand-in for the platform's user service: the current user of the request context, and a user's
 * information from the bos_user rows.
 */
public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * The user's information (the fields of its bos_user row: name, phone, ...); empty for an unknown user.
     */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = DataStore.findById("bos_user", userId);
        return user == null ? new HashMap<>() : user.getValues();
    }
}
