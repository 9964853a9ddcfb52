package kd.imc.bds.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bds.common.utils.CacheHelper;

/**
 * 影像单据的采集锁：一张单据同一时间只在一个采集页面编辑。锁是缓存中键为单据 id 的 JSON（pageId、userName），
 * 采集页面定时续期，过期自动释放；管理员工具按单据 id 删除该键即解锁。
 */
public class BdsBillConstant {
    /**
     * Seconds a lock lives without renewal.
     */
    private static final int LOCK_SECONDS = 5 * 60;

    /**
     * Takes the bill's lock for the page; null when taken (or already held by the page), else the
     * holder's lock (pageId, userName).
     */
    public static synchronized JSONObject tryLockOfScanBill(long billId, String pageId, String userName) {
        JSONObject lock = getLock(billId);
        if (lock != null && !pageId.equals(lock.getString("pageId"))) {
            return lock;
        }
        putLock(billId, pageId, userName);
        return null;
    }

    /**
     * Takes the bill's lock for the page whoever holds it (the holder is kicked out).
     */
    public static synchronized void forceLockOfScanBill(long billId, String pageId, String userName) {
        putLock(billId, pageId, userName);
    }

    /**
     * Renews the lock when the page holds it, or takes it when nobody does.
     */
    public static synchronized void freshLockOfScanBill(long billId, String pageId, String userName) {
        JSONObject lock = getLock(billId);
        if (lock == null || pageId.equals(lock.getString("pageId"))) {
            putLock(billId, pageId, userName);
        }
    }

    /**
     * Releases the lock when the page holds it.
     */
    public static synchronized void releaseCurrPageOfScanBill(Long billId, String pageId) {
        if (billId != null && lockIsCurrPage(billId, pageId) && getLock(billId) != null) {
            CacheHelper.remove(String.valueOf(billId));
        }
    }

    /**
     * Whether no other page holds the bill's lock.
     */
    public static boolean lockIsCurrPage(long billId, String pageId) {
        JSONObject lock = getLock(billId);
        return lock == null || pageId.equals(lock.getString("pageId"));
    }

    private static JSONObject getLock(long billId) {
        String lock = CacheHelper.get(String.valueOf(billId));
        return lock == null ? null : JSONObject.parseObject(lock);
    }

    private static void putLock(long billId, String pageId, String userName) {
        JSONObject lock = new JSONObject();
        lock.put("pageId", pageId);
        lock.put("userName", userName);
        CacheHelper.put(String.valueOf(billId), lock.toJSONString(), LOCK_SECONDS);
    }
}
