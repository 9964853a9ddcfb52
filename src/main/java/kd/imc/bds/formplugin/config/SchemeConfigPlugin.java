/*
 * Runs the scheme configuration form. When a record is created, it stamps a scheme number built
 * from the date and a cached counter. While binding and on edits, it shows or hides the container
 * flexpanelap2 based on the inverse of the scope flag. Before the save operation, canSave checks
 * required fields and cancels the save on the first empty one. The value of apply_rule (basis,
 * match or sync) decides which extra group of fields must be filled. Each failed check shows its
 * message through the view.
 */
package kd.imc.bds.formplugin.config;

import java.util.Collection;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.DateUtils;

/**
 * 类描述 方案配置单据
 */
public class SchemeConfigPlugin extends LicenseFormPlugin {

    /**
     * A click on the control with this key and the form operation with this key are both matched
     * against this constant.
     */
    private static final String BUTTON_SAVE_KEY = "save";
    private static final String BUTTON_CLOSE_KEY = "close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the click listener for both keys; a key with no control on the
        // form is skipped.
        registerButtonListener(BUTTON_SAVE_KEY, BUTTON_CLOSE_KEY);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The cast assumes each click reaching this method comes from a Button, which holds for
        // controls registered through registerButtonListener.
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if (BUTTON_SAVE_KEY.equals(key)) {
            doSave();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Operations are matched by operate key, so canSave runs for the save operation whichever
        // control triggers it, and canSave cancels it through args.
        String opera = ((FormOperate) args.getSource()).getOperateKey();
        if (BUTTON_SAVE_KEY.equals(opera)) {
            canSave(args);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Visibility is the inverse of scope: true hides the container and false shows it, in line
        // with canSave, where a true scope makes org_list optional.
        Boolean scope = ! (Boolean) this.getModel().getDataEntity().get("scope");
        //设置组织参数可见性
        setOrgNapVisible(scope);

        //应用规则
        String applyRule = this.getModel().getDataEntity().getString("apply_rule");
        setApllyRuleVisible(applyRule);
    }

    /**
     * 创建编码
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //方案编码前缀MODE-    yyyyMMdd  。  000001  6位自增序列
        final Date currentDate = new Date();
        final String yyyyMMdd = DateUtils.formatDate("yyyyMMdd", currentDate);
        final Date end = DateUtils.getDayEnd(currentDate);
        // Seconds left until the day end returned by DateUtils.getDayEnd, worked out from whole
        // seconds; at 23:00:00 with a day end of 23:59:59 this gives 3599.
        final long timeOutSeconds = end.getTime() / 1000 - currentDate.getTime() / 1000;

        // Every new record uses the same key, bdsSchemeNoSeq, and the remaining seconds are
        // narrowed to int before being passed.
        final long seq = CacheHelper.inc("bdsSchemeNoSeq", (int) timeOutSeconds);

        // %06d pads to at least six digits: a counter value of 42 gives MODE-yyyyMMdd-000042,
        // while a value above 999999 keeps all its digits and makes the number longer.
        String format = String.format("%06d", seq);
        ((BillModel) e.getSource()).setValue("scheme_no", "MODE-" + yyyyMMdd + "-" + format);
    }

    /**
     * 设置应用规则可见性
     *
     * @param applyRule
     */
    private void setApllyRuleVisible(String applyRule) {
        boolean  matchRule = false;
        boolean  basisRule = false;
        boolean  syncRule = false;
        // Only basis, match and sync are recognised; any other value, including null, leaves all
        // three flags false.
        if ("basis".equals(applyRule)) {
            basisRule = true;
        }else if ("match".equals(applyRule)){
            matchRule = true;
        }else if ("sync".equals(applyRule)){
            syncRule = true;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("scope".equals(e.getProperty().getName())) {
            // Reads the new value from the first change row and inverts it, the same way
            // beforeBindData does, so both paths agree.
            Boolean scope = ! (Boolean) e.getChangeSet()[0].getNewValue();
            //设置组织参数可见性
            setOrgNapVisible(scope);
        }else  if ("apply_rule".equals(e.getProperty().getName())) {
            //应用规则
            String applyRule = this.getModel().getDataEntity().getString("apply_rule");
            setApllyRuleVisible(applyRule);
        }
    }

    /**
     * 设置组织参数可见性
     *
     * @param flag
     */
    private void setOrgNapVisible(Boolean flag) {
        // Toggles only the container keyed flexpanelap2.
        getView().setVisible(flag,new String[]{"flexpanelap2"});
    }

    /**
     * 保存校验
     * @param args
     */
    private void canSave(BeforeDoOperationEventArgs args) {
        // 各字段必填校验
        boolean isEmpty = checkIsEmpty("scheme_no", ResManager.loadKDString("方案编码不能为空",
                "SchemeConfigPlugin_1", "imc-bds-formplugin", new Object[0]));
        // The checks are joined with ||, so once one field is empty the later checkIsEmpty calls
        // are skipped and the user sees only that first message; for example, a blank scheme_no
        // means scheme_name is never checked.
        isEmpty = isEmpty || checkIsEmpty("scheme_name", ResManager.loadKDString("方案名称不能为空",
                "SchemeConfigPlugin_2", "imc-bds-formplugin", new Object[0]));
        isEmpty = isEmpty || checkIsEmpty("apply_rule", ResManager.loadKDString("匹配影像模式不能为空",
                "SchemeConfigPlugin_3", "imc-bds-formplugin", new Object[0]));

        // 根据"匹配影像模式"选择不同，校验数据
        String apply_rule = this.getString(getModel().getValue("apply_rule"));
        // If the value is null or not recognised, no rule-specific checks are added.
        if ("basis".equals(apply_rule)) {
            // 必填校验：基础规则“影像结构化数据提取”
            String applyRule = ResManager.loadKDString("基础规则", "SchemeConfigPlugin_4",
                    "imc-bds-formplugin", new Object[0]);
            // The rule name is loaded first and filled into %1$s, so each message starts with the
            // name of its rule group.
            isEmpty = isEmpty || checkIsEmpty("basis_recog", ResManager.loadKDString("%1$s\"影像结构化数据提取\"不能为空",
                    "SchemeConfigPlugin_8", "imc-bds-formplugin", new Object[]{applyRule}));
        } else if ("match".equals(apply_rule)) {
            // 必填校验：签收方式、附件签收配置、单封面单据提交、匹配纯电单据补扫附件、签收完成后自动提交、签收提交ERP的状态、匹配纯电单据执行同步任务状态限制、匹配数量管控
            String applyRule = ResManager.loadKDString("匹配签收规则", "SchemeConfigPlugin_5",
                    "imc-bds-formplugin", new Object[0]);
            // Match mode needs eight fields, checked in the order below with the same
            // stop-at-first-failure behaviour.
            isEmpty = isEmpty || checkIsEmpty("sign_way", ResManager.loadKDString("%1$s\"签收方式\"不能为空",
                    "SchemeConfigPlugin_7", "imc-bds-formplugin", new Object[]{applyRule}));
            isEmpty = isEmpty || checkIsEmpty("attach_rule", ResManager.loadKDString("%1$s\"附件签收配置\"不能为空",
                    "SchemeConfigPlugin_9", "imc-bds-formplugin", new Object[]{applyRule}));
            isEmpty = isEmpty || checkIsEmpty("only_cover_bill_submit", ResManager.loadKDString("%1$s\"单封面单据提交\"不能为空",
                    "SchemeConfigPlugin_10", "imc-bds-formplugin", new Object[]{applyRule}));
            isEmpty = isEmpty || checkIsEmpty("ele_need_add", ResManager.loadKDString("%1$s\"匹配纯电单据补扫附件\"不能为空",
                    "SchemeConfigPlugin_11", "imc-bds-formplugin", new Object[]{applyRule}));
            isEmpty = isEmpty || checkIsEmpty("sign_finish_auto_submit", ResManager.loadKDString("%1$s\"签收完成后自动提交\"不能为空",
                    "SchemeConfigPlugin_12", "imc-bds-formplugin", new Object[]{applyRule}));
            isEmpty = isEmpty || checkIsEmpty("submit_sign_status", ResManager.loadKDString("%1$s\"签收提交ERP的状态\"不能为空",
                    "SchemeConfigPlugin_13", "imc-bds-formplugin", new Object[]{applyRule}));
            isEmpty = isEmpty || checkIsEmpty("match_ele_sync_status", ResManager.loadKDString("%1$s\"匹配纯电单据执行同步任务状态限制\"不能为空",
                    "SchemeConfigPlugin_14", "imc-bds-formplugin", new Object[]{applyRule}));
            isEmpty = isEmpty || checkIsEmpty("match_count_verify", ResManager.loadKDString("%1$s\"匹配数量管控\"不能为空",
                    "SchemeConfigPlugin_15", "imc-bds-formplugin", new Object[]{applyRule}));
        } else if ("sync".equals(apply_rule)) {
            // 必填校验：同步完成后允许补扫影像、同步补扫影像进行结构化数据提取、可执行同步任务的影像单据状态、同步收票文件范围
            String applyRule = ResManager.loadKDString("同步规则", "SchemeConfigPlugin_6",
                    "imc-bds-formplugin", new Object[0]);
            // Sync mode needs four fields, checked in the order below.
            isEmpty = isEmpty || checkIsEmpty("sync_need_add", ResManager.loadKDString("%1$s\"同步完成后允许补扫影像\"不能为空",
                    "SchemeConfigPlugin_16", "imc-bds-formplugin", new Object[]{applyRule}));
            isEmpty = isEmpty || checkIsEmpty("sync_need_add_recog", ResManager.loadKDString("%1$s\"同步补扫影像进行结构化数据提取\"不能为空",
                    "SchemeConfigPlugin_17", "imc-bds-formplugin", new Object[]{applyRule}));
            isEmpty = isEmpty || checkIsEmpty("can_sync_status", ResManager.loadKDString("%1$s\"可执行同步任务的影像单据状态\"不能为空",
                    "SchemeConfigPlugin_18", "imc-bds-formplugin", new Object[]{applyRule}));
            isEmpty = isEmpty || checkIsEmpty("sync_file_type", ResManager.loadKDString("%1$s\"同步收票文件范围\"不能为空",
                    "SchemeConfigPlugin_19", "imc-bds-formplugin", new Object[]{applyRule}));
        }

        final Object scope = getModel().getValue("scope");
        // Because of the instanceof test, a null scope falls to the else branch, so an unset scope
        // still requires org_list.
        if (scope instanceof Boolean && (Boolean)scope) {
            // When scope is true, org_list is cleared before saving, so no earlier selection is
            // stored with the record.
            getModel().setValue("org_list",null);
        }else {
            isEmpty = isEmpty || checkIsEmpty("org_list", ResManager.loadKDString("\"费用承担组织\"不能为空",
                    "SchemeConfigPlugin_20", "imc-bds-formplugin", new Object[0]));
        }

        // Cancelling here stops the save; checkIsEmpty has already shown the message.
        if (isEmpty) {
            args.setCancel(true);
        }
    }



    private void doSave() {
    }

    private void registerButtonListener(String... buttonKey) {
        for (String key : buttonKey) {
            // getControl can return null for a key that is not on the form, hence the check.
            Button button = getControl(key);
            if (button != null) {
                button.addClickListener(this);
            }
        }
    }

    /**
     * 判断是否空，为空时提示错误信息
     * @param key
     * @param errorMsg
     * @return boolean
     */
    private boolean checkIsEmpty(String key, String errorMsg) {
        // Null, an empty string and an empty collection count as empty; any other value, such as
        // Boolean false or 0, counts as filled.
        Object value = getModel().getValue(key);
        boolean isEmpty = false;
        if (value == null) {
            isEmpty = true;
        } else if (value instanceof String && StringUtils.isEmpty(value.toString())) {
            isEmpty = true;
        } else if (value instanceof Collection && ((Collection) value).isEmpty()) {
            isEmpty = true;
        }
        if (isEmpty) {
            // The message is shown at once, so callers only need the returned flag to decide
            // whether to cancel.
            getView().showMessage(errorMsg);
        }
        return isEmpty;
    }

    private String getString(Object val) {
        // Returns null rather than the text "null", so for an unset field the comparisons with
        // basis, match and sync all fail.
        if (val == null) {
            return null;
        }
        return val.toString();
    }
}
