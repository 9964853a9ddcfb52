/*
 * Seeds and checks the parameter mapping entry of a data-source configuration form. On a new
 * record, afterCreateNewData adds one row per fixed parameter name and locks the name cell.
 * beforeDoOperation then refuses to delete those seeded rows, judging them by position, and
 * refuses to save while any row lacks either parameter name. Both methods therefore rely on the
 * seeded rows staying first in the grid.
 */
package kd.imc.bds.formplugin.newmigration;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.imc.bds.common.license.LicenseFormPlugin;

/**
 * 数据拉取-参数配置
 */
public class DataSourceFormPlugin extends LicenseFormPlugin {

    /**
     * Key of the entry that holds the parameter mappings; it is used both as the model entry and
     * as the grid control.
     */
    public static String MAPPING_ENTITY ="mapping_entity";

    @Override
    public void afterCreateNewData(EventObject e) {
        // There are five names in a fixed order, so on a new record the seeded rows take indexes 0
        // to 4, which the delete check relies on.
        String[] initDataName = getInitDataName();
        for (String name : initDataName) {
            // 在分录表中创建新的一行
            int rowIndex = this.getModel().createNewEntryRow(MAPPING_ENTITY);
            // 设置行的数据
            // 首先判断名称，如果是单据编号和单据类型则锁定参数级别
            if (name.equals("billno") || name.equals("bill_type")) {
                // billno and bill_type get level "1" with the level cell locked; the three file
                // names get level "2" but stay editable.
                this.getModel().setValue("param_level","1", rowIndex);
                this.getView().setEnable(false, rowIndex, new String[]{"param_level"});
            }else if (name.equals("file_type") || name.equals("file_url") || name.equals("file_name")){
                this.getModel().setValue("param_level","2", rowIndex);
            }
            // 然后设置影像系统参数名对于字段，设置锁定
            this.getModel().setValue("image_param_name", name, rowIndex);
            // The name cell is locked on every seeded row, so the user only has to fill
            // migration_param_name on these rows before the save check passes.
            this.getView().setEnable(false, rowIndex, new String[]{"image_param_name"});

        }
    }


    /**
     * 前端前置操作（保存、删除分录等操作）
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if(StringUtils.equals(operate.getOperateKey(), "deleteentry")){
            EntryGrid entryGrid = this.getControl(MAPPING_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            for (int index : selectRows) {
                // One selected row in the first five positions cancels the whole deletion; for
                // example, selecting rows 2 and 7 deletes nothing.
                if(index<5){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("必填的参数映射项不可以删除","DataSourceFormPlugin_1",
                            "imc-bds-formplugin", new Object[0]));
                    return;
                }
            }
        }else if(StringUtils.equals(operate.getOperateKey(), "save")){

            DynamicObjectCollection entrys = this.getModel().getEntryEntity(MAPPING_ENTITY);
            for (DynamicObject entry : entrys) {
                // Every row is checked, seeded or user-added; the first row with an empty name
                // stops the save with a single tip.
                if(StringUtils.isEmpty(entry.getString("image_param_name")) ||
                        StringUtils.isEmpty(entry.getString("migration_param_name"))){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("数据映射中的影像系统参数名和迁移系统参数名不能为空",
                            "DataSourceFormPlugin_2", "imc-bds-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }


    private String[] getInitDataName(){
            String initDataList = "billno,bill_type,file_type,file_url,file_name";
            String[] nameList = initDataList.split(",");
            return nameList;

    }


}
