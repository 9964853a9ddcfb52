/*
 * Form plugin for custom classification config records, kept in a tree of at most three levels.
 * Before the form opens, a parent id passed in tree_parent_id is checked, so no child can be added
 * under a third-level node. A new record gets a generated number, and save is refused when the
 * name is longer than 14 characters. After a successful save, the enable flag is derived from
 * data_status and the record is saved again.
 */
package kd.imc.bds.formplugin.config;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class CusClassifyConfigFormPlugin extends LicenseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
        // The parameter is read as a map holding the parent id under "value". When it is absent,
        // no level check runs.
        Map<String, Object> treeParentIdMap = (Map<String, Object>) customParams.get("tree_parent_id");
        if (treeParentIdMap != null) {
            Object treeParentId = treeParentIdMap.get("value");
            if (treeParentId != null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(treeParentId, "bds_cus_classify_config");
                int level = dynamicObject.getInt("level");
                // A child under a parent at level 3 or deeper would make a fourth level, so the
                // form fails to open with a business exception.
                if(level >= 3){
                    throw new KDBizException("级次最多只能有三级~ 请确认后重新选择级次进行新增~");
                }
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control control = (Control) beforeF7SelectEvent.getSource();
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (StringUtils.equals("basedatafield", key)) {
        }
    }

    private void setOrgNapVisible(Boolean flag) {
        this.getView().setVisible(flag, new String[]{"org_advconap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String billNo = generateBillNo();
        this.getModel().setValue("number",billNo);
    }

    /**
     * The number is ZDYPZ, then the current date as yyyyMMdd, then four digits. nextInt(9999)
     * gives 0 to 9998, zero-padded, so 7 becomes 0007.
     */
    public String generateBillNo() {
        StringBuilder stringBuilder = new StringBuilder();
        String strOrgCode = "ZDYPZ";
        //生成系统时间的字符串
        Date sysdate = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        //生成四位随机数字的字符串
        String serialNum = String.format("%04d", (new SecureRandom()).nextInt(9999));
        //主字符串
        stringBuilder.append(strOrgCode);
        stringBuilder.append(dateFormat.format(sysdate));
        stringBuilder.append(serialNum);
        return stringBuilder.toString();
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operation = (FormOperate)args.getSource();
        String opKey = operation.getOperateKey();
        if ("save".equals(opKey)){
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            // Only the value in the current locale is measured; 15 or more characters abort the
            // save by throwing.
            if (null != name && name.getLocaleValue().length() > 14){
                throw new KDBizException("自定义分类配置名称限制在14个字数以内~ 请重新填写~");
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        // Runs only after a successful save. data_status 1 sets enable to 1 and 2 sets it to 0;
        // any other status leaves enable as it was. The entity is then saved a second time.
        if (StringUtils.equals("save",key) && evt.getOperationResult() != null
                && evt.getOperationResult().isSuccess()){
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            String dataStatus = dynamicObject.getString("data_status");
                if (StringUtils.equals(dataStatus, "1")) {
                    dynamicObject.set("enable", "1");
                } else if (StringUtils.equals(dataStatus, "2")) {
                    dynamicObject.set("enable", "0");
                }
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        }
    }
}
