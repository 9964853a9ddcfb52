/*
 * Form plugin for a cover number rule made of up to ten segment rows in entryentity. Each new row
 * gets a section label. Changes to a segment's type, separator, length or content rebuild a sample
 * number in the example field. Toolbar clicks are checked first: a new row is refused once ten
 * exist, and save is cancelled at the first incomplete row. Type "1" segments are constants taken
 * from content; type "2" segments are variables of a given length, shown in the sample as runs of
 * 8.
 */
package kd.imc.bds.formplugin.config;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CoverNoRuleFormPlugin extends AbstractBillPlugIn {
    private static Log logger = LogFactory.getLog(CoverNoRuleFormPlugin.class);
    public static final String SECTION_DESC = "编码%s段";
    /**
     * Maps a 1-based row number to the numeral used in the section label. Only 1 to 10 are
     * present, matching the ten-row limit in checkRows.
     */
    private static final Map<Integer, String> NUM_MAP = new HashMap<Integer, String>(10) {
        {
            put(1, "一");
            put(2, "二");
            put(3, "三");
            put(4, "四");
            put(5, "五");
            put(6, "六");
            put(7, "七");
            put(8, "八");
            put(9, "九");
            put(10, "十");
        }
    };

    /**
     * Fields whose change rebuilds the sample; section is left out because it does not appear in
     * the sample.
     */
    private static final Set<String> fieldSet = new HashSet<String>(4) {
        {
            add("type");
            add("separator");
            add("length");
            add("content");
        }
    };

    public void registerListener(EventObject e) {
        addItemClickListeners(new String[]{"advcontoolbarap", "toolbarap"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (key.equals("btn_save")) {
            saveCheck(evt);
        } else if (key.equals("btn_new")) {
            checkRows(evt);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("newentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            // The new row is the current row. Its 0-based index plus one picks the numeral, e.g.
            // index 2 uses NUM_MAP.get(3) and labels the third segment.
            int index = getModel().getEntryCurrentRowIndex("entryentity");
            String sectionStr = String.format(SECTION_DESC, NUM_MAP.get(index + 1));
            getModel().setValue("section", sectionStr, index);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();

        if (fieldSet.contains(fieldKey)) {
            setCoverExample();
        }
    }


    private void checkRows(BeforeItemClickEvent evt) {
        int total = getModel().getEntryRowCount("entryentity");
        // With ten rows already present the count is 10, so the add is cancelled and NUM_MAP never
        // needs an eleventh entry.
        if (total > 9) {
            getView().showErrorNotification(ResManager.loadKDString("编码段数不能超过10段", "CoverNoRuleFormPlugin_1", "imc-bds-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * Rejects an empty entry. Otherwise it stops at the first invalid row, naming that row's
     * section in the message, and cancels the click so the save never runs.
     */
    public void saveCheck(BeforeItemClickEvent evt) {

        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");

        if (dynamicObjectCollection.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("编码内容不能为空", "CoverNoRuleFormPlugin_2", "imc-bds-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        for (DynamicObject row : dynamicObjectCollection) {
            String type = null == row.get("type") ? null : (String) row.get("type");
            String content = null == row.get("content") ? null : (String) row.get("content");
            String section = null == row.get("section") ? null : (String) row.get("section");

            if (StringUtils.isBlank(type)) {
                getView().showErrorNotification(ResManager.loadKDString("%1$s,编码类型不能为空", "CoverNoRuleFormPlugin_3", "imc-bds-formplugin", new Object[]{section}));
                evt.setCancel(true);
                return;
            }
            if (StringUtils.equals(type, "1") && StringUtils.isBlank(content)) {
                getView().showErrorNotification(ResManager.loadKDString("%1$s，编码类型为常量时，常量内容不能为空", "CoverNoRuleFormPlugin_4", "imc-bds-formplugin", new Object[]{section}));
                evt.setCancel(true);
                return;
            }
            // A variable segment needs a non-zero length; a missing length and 0 are treated the
            // same.
            if (StringUtils.equals(type, "2") && (null == row.get("length") || row.getInt("length") == 0)) {
                getView().showErrorNotification(ResManager.loadKDString("%1$s，编码类型为变量时，变量位数不能为空", "CoverNoRuleFormPlugin_5", "imc-bds-formplugin", new Object[]{section}));
                evt.setCancel(true);
                return;
            }
        }
    }


    /**
     * Joins the segments in row order and skips rows without a type. A separator goes before its
     * own segment unless it is blank or "无". E.g. rows (type 1, content AB) then (separator -,
     * type 2, length 3) give AB-888. With no rows at all, the example field is left unchanged.
     */
    public void setCoverExample() {
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        if (dynamicObjectCollection.size() == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : dynamicObjectCollection) {
            String type = null == row.get("type") ? null : (String) row.get("type");
            String content = null == row.get("content") ? null : (String) row.get("content");
            Integer length = null == row.get("length") ? null : (Integer) row.get("length");
            String separator = null == row.get("separator") ? null : (String) row.get("separator");

            if (StringUtils.isBlank(type)) {
                continue;
            }
            if (StringUtils.isNotBlank(separator) && !StringUtils.equals(separator, "无")) {
                sb.append(separator);
            }
            if (StringUtils.equals(type, "1") && StringUtils.isNotBlank(content)) {
                sb.append(content);
            }
            if (StringUtils.equals(type, "2") && null != length) {
                sb.append(createLengthStr(length));
            }
        }
        getModel().setValue("example", sb.toString());
    }

    /**
     * Returns length eights, e.g. 3 gives 888 and 0 gives an empty string. A negative length still
     * gives one 8, because the builder starts with one.
     */
    public String createLengthStr(int length) {
        if (length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder("8");
        for (int i = 0; i < length - 1; i++) {
            sb.append("8");
        }
        return sb.toString();
    }
}
