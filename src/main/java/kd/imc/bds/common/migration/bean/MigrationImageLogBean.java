/*
 * Reads a migration log row into a bean holding its id, its uuid and one item bean per row of
 * bds_file_mig_log_item. The item beans are built through MigrationImageLogItemBean.get in the
 * collection's order. The item list is created once and getItems returns that same list, so a
 * caller that changes it changes the bean.
 */
package kd.imc.bds.common.migration.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 迁移日志批次（bds_file_migration_log）：批次 id、批次号 uuid（日期 yyyy-MM-dd）与明细
 */
public class MigrationImageLogBean {
    private long id;
    private String uuid;
    private final List<MigrationImageLogItemBean> items = new ArrayList<>();

    public static MigrationImageLogBean get(DynamicObject log) {
        MigrationImageLogBean bean = new MigrationImageLogBean();
        bean.id = log.getLong("id");
        bean.uuid = log.getString("uuid");
        for (DynamicObject row : log.getDynamicObjectCollection("bds_file_mig_log_item")) {
            bean.items.add(MigrationImageLogItemBean.get(row));
        }
        return bean;
    }

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public List<MigrationImageLogItemBean> getItems() {
        return items;
    }
}
