package kd.imc.bds.common.utils.license;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 设备许可：本机特征码、许可文件（由平台许可服务校验）与设备接入数（bds_access_machine）
 */
public class MachineLicenseUtil {
    private static final String ACCESS_MACHINE = "bds_access_machine";
    private static final String MACHINE_LICENSE = "machine_license";
    private static final String ALLOCATED = "1";

    /**
     * This machine's feature code: a digest of its host name and hardware address.
     */
    public static String machineCode() {
        StringBuilder feature = new StringBuilder();
        try {
            InetAddress local = InetAddress.getLocalHost();
            feature.append(local.getHostName());
            NetworkInterface ni = NetworkInterface.getByInetAddress(local);
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            for (int i = 0; mac != null && i < mac.length; i++) {
                feature.append(String.format("%02X", mac[i]));
            }
        } catch (Exception e) {
            feature.append("localhost");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(feature.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                code.append(String.format("%02X", digest[i]));
            }
            return code.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The detail of the stored device licence.
     */
    public static JSONObject getLicenseDetail() {
        return getLicenseDetail(ImcConfigUtil.getBdsConfigValue(MACHINE_LICENSE), false);
    }

    /**
     * The detail of a licence file given to import; null for an empty one, refused (KDBizException) when the
     * platform licence service refuses it.
     */
    public static JSONObject getLicenseDetail(String license) {
        JSONObject detail = getLicenseDetail(license, false);
        if (detail == null && !StringUtils.isEmpty(license)) {
            throw new KDBizException(ResManager.loadKDString("许可文件导入失败,无法解析许可文件", "MachineLicenseUtil_1", "imc-bds-formplugin"));
        }
        return detail;
    }

    /**
     * The licence file's detail {resource, start, end, availNum}, once the platform licence service has
     * verified it; null when it refuses. With useCache the detail cached under bds_license serves first.
     */
    public static JSONObject getLicenseDetail(String license, boolean useCache) {
        if (StringUtils.isEmpty(license)) {
            return null;
        }
        if (useCache) {
            String cached = CacheHelper.get("bds_license");
            if (cached != null) {
                return JSON.parseObject(cached);
            }
        }
        String content = LicenseServiceHelper.verifyLicenseFile(license);
        if (content == null) {
            return null;
        }
        if (useCache) {
            CacheHelper.put("bds_license", content, 24 * 3600);
        }
        return JSON.parseObject(content);
    }

    /**
     * Saves the device licence. Null when saved; (allocated, available) when the seats run short and
     * force is off. With force, the latest allocated devices are unlinked until the seats suffice.
     */
    public static Pair<Integer, Integer> saveLicenseSec(String license, boolean force) {
        JSONObject detail = getLicenseDetail(license);
        if (detail == null) {
            throw new KDBizException(ResManager.loadKDString("许可文件导入失败,无法解析许可文件", "MachineLicenseUtil_1", "imc-bds-formplugin"));
        }
        int avail = detail.getIntValue("availNum");
        int used = countAccessOfAllocate(null);
        if (used > avail) {
            if (!force) {
                return Pair.of(used, avail);
            }
            List<Long> unlink = new ArrayList<>();
            DynamicObjectCollection allocated = queryAccessMachine(ALLOCATED, null, null);
            for (int i = 0; i < used - avail; i++) {
                unlink.add(allocated.get(i).getLong("id"));
            }
            unlinkAccess(unlink);
        }
        ImcConfigUtil.setNewBdsConfig(MACHINE_LICENSE, license);
        return null;
    }

    /**
     * Devices with the allocation status, machine code and site name given (null: any), the latest
     * allocated first.
     */
    public static DynamicObjectCollection queryAccessMachine(String allocateStatus, String machineCode, String siteName) {
        List<QFilter> filters = new ArrayList<>();
        if (allocateStatus != null) {
            filters.add(new QFilter("allocate_status", "=", allocateStatus));
        }
        if (machineCode != null) {
            filters.add(new QFilter("machine_code", "=", machineCode));
        }
        if (siteName != null) {
            filters.add(new QFilter("site_name", "=", siteName));
        }
        return QueryServiceHelper.query(ACCESS_MACHINE, "id,machine_code,site_name,allocate_status,allocate_time",
                filters.toArray(new QFilter[0]), "allocate_time desc");
    }

    /**
     * Saves a device by id, else by machine code, else as a new one; gives its id. A null status leaves
     * it as it was (not allocated when new).
     */
    public static long saveAccessMachine(Long id, String machineCode, String siteName, String allocateStatus) {
        QFilter filter = id != null ? new QFilter("id", "=", id) : new QFilter("machine_code", "=", machineCode);
        DynamicObject machine = BusinessDataServiceHelper.loadSingle(ACCESS_MACHINE, "id", new QFilter[]{filter});
        if (machine == null) {
            machine = BusinessDataServiceHelper.newDynamicObject(ACCESS_MACHINE);
            machine.set("allocate_status", "0");
            machine.set("create_time", new Date());
        }
        machine.set("machine_code", machineCode);
        machine.set("site_name", siteName);
        if (allocateStatus != null) {
            machine.set("allocate_status", allocateStatus);
        }
        SaveServiceHelper.save(new DynamicObject[]{machine});
        return (Long) machine.getPkValue();
    }

    /**
     * Allocates a seat to each device not yet allocated; refused when the valid licence's seats do not
     * cover them all.
     */
    public static void allocateAccess(List<Long> ids) {
        DynamicObject[] machines = BusinessDataServiceHelper.load(ACCESS_MACHINE, "id,allocate_status",
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("allocate_status", "!=", ALLOCATED)});
        JSONObject detail = getLicenseDetail();
        Date end = detail == null ? null : detail.getDate("end");
        int avail = end == null || new Date().after(DateUtils.addDay(end, 1)) ? 0 : detail.getIntValue("availNum");
        int used = countAccessOfAllocate(null);
        if (used + machines.length > avail) {
            throw new KDBizException(ResManager.loadKDString("分配许可失败,许可数量不足：可用数量%1$s，已使用%2$s，本次分配%3$s",
                    "MachineLicenseUtil_2", "imc-bds-formplugin", avail, used, machines.length));
        }
        for (DynamicObject machine : machines) {
            machine.set("allocate_status", ALLOCATED);
            machine.set("allocate_time", new Date());
        }
        SaveServiceHelper.save(machines);
    }

    public static void unlinkAccess(List<Long> ids) {
        DynamicObject[] machines = BusinessDataServiceHelper.load(ACCESS_MACHINE, "id,allocate_status",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject machine : machines) {
            machine.set("allocate_status", "0");
            machine.set("allocate_time", null);
        }
        SaveServiceHelper.save(machines);
    }

    public static void delAccessMachine(List<Long> ids) {
        DeleteServiceHelper.delete(ACCESS_MACHINE, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * The count of allocated devices, of the machine code given (null: all).
     */
    public static int countAccessOfAllocate(String machineCode) {
        return queryAccessMachine(ALLOCATED, machineCode, null).size();
    }
}
