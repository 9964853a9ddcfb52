/*
 * Validates image mode records on save. A record whose scope is Boolean.FALSE must list at least
 * one organisation, and none of its organisations may already be held by another bds_mode record.
 * For each entity, it queries bds_mode for rows whose org.orgid is among the entity's organisation
 * ids. For records loaded from the database, rows carrying the entity's own id are dropped before
 * reporting; for new records, every row found is reported. Each offending row adds its own error
 * message.
 */
package kd.imc.bds.formplugin.config.operate;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 影像模式保存校验
 */

public class ImageModeSaveOperateValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject mainDynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection childDynamicObjectCollection = mainDynamicObject.getDynamicObjectCollection("org");

            // 适用组织为空校验
            if (CollectionUtils.isEmpty(childDynamicObjectCollection) && Boolean.FALSE.equals(mainDynamicObject.get("scope"))) {
                this.addErrorMessage(dataEntity, "请先选择适用组织");
            }

            // 保存的组织是否已经在其他影像模式中存在校验
            DynamicObjectCollection dbResult = getDynamicObjects(childDynamicObjectCollection);
            // A stored record finds itself in the query, so updates must exclude their own id; new
            // records have no stored rows, so they need no filtering.
            boolean fromDatabaseFlag = mainDynamicObject.getDataEntityState().getFromDatabase();
            if (fromDatabaseFlag) {
                validateUpdateModeOperate(dataEntity, dbResult);
            } else {
                validateSaveModeOperate(dataEntity, dbResult);
            }
        }
    }

    /**
     * 查询保存的组织数据是否在其他模式存在（排除当前模式自身）
     * @param dataEntity
     * @param dbResult 查询的数据库结果
     */
    private void validateUpdateModeOperate(ExtendedDataEntity dataEntity, DynamicObjectCollection dbResult) {
        if (!CollectionUtils.isEmpty(dbResult)) {
            // The query returns one row per matching organisation entry, so another mode that
            // holds two of the saved organisations produces two errors.
            List<DynamicObject> filterList = dbResult.stream().filter(item -> !dataEntity.getDataEntity().getPkValue().equals(item.get("id"))).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(filterList)) {
                filterList.forEach(org ->
                        this.addErrorMessage(dataEntity, new StringBuilder().append("组织 \"").append(org.getString("org.orgid.name")).append('\"').append(" 已存在影像配置").toString())
                );
            }
        }
    }

    /**
     *  查询保存的组织数据是否在其他模式存在
     * @param dataEntity
     * @param dbResult 查询的数据库结果
     */
    private void validateSaveModeOperate(ExtendedDataEntity dataEntity, DynamicObjectCollection dbResult) {
        if (!CollectionUtils.isEmpty(dbResult)) {
            dbResult.forEach(org ->
                    this.addErrorMessage(dataEntity, new StringBuilder().append("组织 \"").append(org.getString("org.orgid.name")).append('\"').append(" 已存在影像配置").toString())
            );
        }
    }

    /**
     * 查询组织数据是否已经存在影像模式配置中
     * @param childDynamicObjectCollection
     * @return
     */
    private DynamicObjectCollection getDynamicObjects(DynamicObjectCollection childDynamicObjectCollection) {
        // Collects the primary key of each entry's orgid, and the query filter matches against
        // them with in.
        List<Object> orgPkList = childDynamicObjectCollection.stream().map(item -> ((DynamicObject)item.get("orgid")).getPkValue()).collect(Collectors.toList());
        DynamicObjectCollection dbResult = QueryServiceHelper.query("bds_mode", "id, org.orgid, org.orgid.name", new QFilter[]{
                new QFilter("org.orgid", "in", orgPkList)});
        return dbResult;
    }
}
