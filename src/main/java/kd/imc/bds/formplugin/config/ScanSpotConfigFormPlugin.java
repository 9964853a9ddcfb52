/*
 * Edits a scan point configuration whose org entry lists the users assigned to it. A new record
 * gets a read-only number from generateBillNo. Picking a user in a row fills that row's department
 * full name, position and department name from the user's non-part-time job. On save,
 * beforeDoOperation checks that the entry exists, holds at most 100 rows, and has a distinct,
 * non-empty user in each row. It then writes a short name summary and the row count to
 * total_scanner and total_scanner_count.
 */
package kd.imc.bds.formplugin.config;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ScanSpotConfigFormPlugin extends LicenseFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    private void setOrgNapVisible(Boolean commonSelectScanner)
    {
        this.getView().setVisible(commonSelectScanner, new String[]{"org_advconap"});
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String billNo = generateBillNo();
        this.getModel().setValue("number", billNo);
        // The generated number is locked so it cannot be edited by hand.
        this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
    }

    /**
     * Builds SMD, then the current date as yyyyMMdd, then a serial from
     * SecureRandom.nextInt(9999), which is 0 to 9998 zero-padded to four digits. A draw of 42
     * gives the suffix 0042, for 15 characters in all.
     */
    public String generateBillNo() {
        StringBuilder stringBuilder = new StringBuilder();
        String strOrgCode = "SMD";
        Date sysdate = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        SecureRandom sRandom = new SecureRandom();
        String serialNum = String.format("%04d", sRandom.nextInt(9999));
        stringBuilder.append(strOrgCode).append(dateFormat.format(sysdate)).append(serialNum);
        return stringBuilder.toString();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        // Only the select_scanner callback is handled. When its return data is non-empty, it is
        // cast to a list of selected rows and the first row's key and name are read.
        if (StringUtils.equals("select_scanner", key)) {
            Object returnData = evt.getReturnData();
            if (ObjectUtils.isNotEmpty(returnData)) {
                List<ListSelectedRow> idList = (List<ListSelectedRow>) evt.getReturnData();
                ListSelectedRow listSelectedRow = idList.get(0);
                Long id = (Long)listSelectedRow.getPrimaryKeyValue();
                String name = listSelectedRow.getName();
            }


        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        if ("select_scanner".equals(key) || "save".equals(key)) {
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only save is checked. Each failed check throws KDBizException, which stops the save with
        // a localized message.
        if(StringUtils.equals(formOperate.getOperateKey(),"save")){
            String number = (String)this.getModel().getValue("number");
            QFilter qFilter2 = new QFilter("number", "=",number);
            BusinessDataServiceHelper.load("bds_scan_spot_config","id", new QFilter[]{qFilter2});
            //当前界面上已经配置的数据
            DynamicObjectCollection orgAdvconapCollection = (DynamicObjectCollection)this.getModel().getEntryEntity("org");

            // A missing org entry uses the same message key as a row with no user.
            if(orgAdvconapCollection == null)
            {
                throw new KDBizException(ResManager.loadKDString("扫描点未配置人员","ScanSpotConfigFormPlugin_1",
                        "imc-bds-formplugin", new Object[0]));
            }
            String repeatName = "";
            int totoalCount = 0;
            // The limit is inclusive: 100 rows pass and 101 fail.
            if(orgAdvconapCollection !=null && orgAdvconapCollection.size() > 100)
            {
                throw new KDBizException(ResManager.loadKDString("扫描点最多允许100个人~","ScanSpotConfigFormPlugin_2",
                        "imc-bds-formplugin", new Object[0]));
            }
            if(orgAdvconapCollection != null) totoalCount = orgAdvconapCollection.size();
            // Holds the user keys seen so far. The first row whose user key repeats an earlier row
            // stops the save and names that user.
            final HashSet<Object> existedUserId = new HashSet<>(orgAdvconapCollection.size());
            for(int i = 0; i <orgAdvconapCollection.size(); i++)
            {
                final DynamicObject user = ((DynamicObject)orgAdvconapCollection.get(i)).getDynamicObject("bos_user_id");
                if(user == null)
                {
                    throw new KDBizException(ResManager.loadKDString("扫描点未配置人员","ScanSpotConfigFormPlugin_1",
                            "imc-bds-formplugin", new Object[0]));
                }
                final Object userId = user.getPkValue();
                if(existedUserId.contains(userId))
                {
                    final String errorInfo = ResManager.loadKDString("扫描点人员信息：%1$s已存在，如若需要添加该人员，请先从扫描点配置列表中移除该人员~",
                            "ScanSpotConfigFormPlugin_3",
                            "imc-bds-formplugin", new Object[] {user.getString("name")});
                    throw new KDBizException(errorInfo);
                }
                else
                {
                    existedUserId.add(userId);
                }
            }
            // Builds a comma-separated list of at most five names. For seven users the loop
            // appends A,B,C,D,E, then on the sixth pass a comma and "..." before breaking, giving
            // A,B,C,D,E,...
            StringBuilder sb = new StringBuilder();
            Boolean onlyOne = false;
            for(int i = 0; i <orgAdvconapCollection.size(); i++) {
                if(i == 0) onlyOne = true;
                String name= ((DynamicObject)orgAdvconapCollection.get(i)).getString("bos_user_id.name");
                if(sb.length() > 0) sb.append(",");
                if(i > 4)
                {
                    sb.append("...");
                    break;
                }
                sb.append(name);
            }
            String totoalScanner = sb.toString();
            if(StringUtils.isNotEmpty(totoalScanner) && !onlyOne) totoalScanner = totoalScanner.substring(0,totoalScanner.length()-1);
            this.getModel().setValue("total_scanner",totoalScanner);
            // The count is the full row count, not the number of names shown, so seven users store
            // 7.
            this.getModel().setValue("total_scanner_count",totoalCount);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        // Only changes to the user field are handled, and a change that clears the user leaves the
        // row's department cells untouched.
        if("bos_user_id".equals(key))
        {
            for (ChangeData changeData : e.getChangeSet()) {
                DynamicObject bosUser = (DynamicObject)changeData.getNewValue();
                if(bosUser != null)
                {
                    // Each change in the change set fills its own row.
                    int rowIndex = changeData.getRowIndex();
                    //如果存在，查询出对应的值
                    long id = bosUser.getLong("id");
                    // The user is reloaded by id to reach its job rows. Only rows not marked
                    // ispartjob are used, and if there are several, the last one's values
                    // overwrite the earlier ones in the same entry row.
                    DynamicObject bosUer = BusinessDataServiceHelper.loadSingle((Long)id, "bos_user");
                    DynamicObjectCollection entryentity = bosUer.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : entryentity) {
                        boolean ispartjob = dynamicObject.getBoolean("ispartjob");
                        //主职的索要信息
                        if (!ispartjob){
                            //行政组织
                            DynamicObject orgstructure = dynamicObject.getDynamicObject("orgstructure");
                            if (orgstructure != null) {
                                //行政ID
                                Object adminorgStructureId = orgstructure.getPkValue();
                                // The full name comes from a separate load of the
                                // bos_adminorg_structure record keyed by the job's org structure.
                                // Without an org structure, the full name cell keeps its old
                                // value.
                                DynamicObject adminorgStructureObject = BusinessDataServiceHelper.loadSingle(adminorgStructureId, "bos_adminorg_structure");
                                String fullname = adminorgStructureObject.getString("fullname");
                                this.getModel().setValue("dept_full_name",fullname,rowIndex);
                            }
                            //职位
                            String position = dynamicObject.getString("position");
                            this.getModel().setValue("dept_position",position,rowIndex);
                            //部门
                            String name = dynamicObject.getString("dpt.name");
                            this.getModel().setValue("dept_name",name,rowIndex);
                        }
                    }
                }
            }
        }
    }
}
