package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.enums.ViewImageFieldConfig;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 *
 * 影像调阅
 * */
public class ViewImagePlugin extends LicenseFormPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener, SearchEnterListener {


    private static Log LOGGER = LogFactory.getLog(ViewImagePlugin.class);

    /**
     * Resolves which bill ids to show, in order: an event code, then a direct scanBillNo
     * parameter, then a billIds list passed in by the caller.
     */
    private List<Long> getBillId() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String scanBillNo = "";
        // When an event code is present it wins, and a direct scanBillNo parameter is ignored even
        // if one was also passed.
        String eventCode = (String) customParams.get("eventCode");
        if (StringUtils.isNotBlank(eventCode)) {
            JSONObject param4EventCode = EventCodeUtils.getParam4EventCode(eventCode);
            if (param4EventCode != null) {
                scanBillNo = (String) param4EventCode.get("scanBillNo");
            }
        } else {
            scanBillNo = (String) customParams.get("scanBillNo");
        }

        // An empty scan number falls through to billIds, including when the event code resolved to
        // nothing.
        if (StringUtils.isNotEmpty(scanBillNo)) {
            LOGGER.info("影像调阅参数:{}", scanBillNo);
            // One parameter string may carry several scan numbers; all of them go into a single
            // "in" query on image_no.
            List<String> scanBillNoList = CommonUtils.getMultiValues(scanBillNo);
            QFilter qf = new QFilter("image_no", "in", scanBillNoList);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bds_bill", "id", new QFilter[] {
                qf
            });
            // The result may be empty when no bds_bill row matches; only the id property is
            // loaded.
            return Arrays.stream(ids).map(t -> t.getLong("id")).collect(Collectors.toList());
        } else {
            // Unchecked cast: this is null when the caller passed no billIds.
            List<Long> billIds = (List<Long>)customParams.get("billIds");
            LOGGER.info("影像调阅参数:{}", billIds);
            return billIds;
        }
    }

    /**
     * Merges configured field definitions into the given list in place, so the list must support
     * add and iterator removal.
     */
    private static void addViewFieldConfig(List<ViewImageFieldConfig> viewFieldList) {
        // The value must parse as a JSON array, or parseArray throws and no entry is applied.
        String config = ImcConfigUtil.getValue("bds_config","viewImageFieldConfig");
        if (StringUtils.isNotEmpty(config)) {
            JSONArray configs = JSONObject.parseArray(config);
            for (int i = 0; i < configs.size(); i++) {
                JSONObject fieldJson = configs.getJSONObject(i);
                // Entries whose type is "2" are skipped entirely.
                if (!"2".equals(fieldJson.getString("type"))) {
                    String clazzStr = fieldJson.getString("clazz");
                    Class clazz = null;
                    if (StringUtils.isNotEmpty(clazzStr)) {
                        try {
                            clazz = Class.forName(clazzStr);
                        } catch (ClassNotFoundException e) {
                            LOGGER.error("影像调阅配置读取失败{}", fieldJson);
                            LOGGER.error(e);
                        }
                    }
                    // An entry whose class is blank or cannot be loaded is dropped after logging,
                    // and any existing field with the same name stays in place.
                    if (clazz != null) {
                        Iterator<ViewImageFieldConfig> iterator = viewFieldList.iterator();
                        while (iterator.hasNext()) {
                            ViewImageFieldConfig next = iterator.next();
                            // Removing every field with the same name lets a configured entry
                            // replace a built-in one rather than duplicate it.
                            if (StringUtils.equals(next.getName(), fieldJson.getString("name"))) {
                                iterator.remove();
                            }
                        }
                        // The replacement is appended at the end, so it loses the position of the
                        // field it replaced.
                        viewFieldList.add(new ViewImageFieldConfig(fieldJson.getString("number"),fieldJson.getString("name"), clazz));
                    }
                }
            }
        }
    }

    // a configured "*" hides the unit text entirely
    public static String getUnitMsg() {
        // Default text has one %s slot for the count.
        String unitMsg = "(%s张)";
        String viewImageUnitMsg = ImcConfigUtil.getValue("bds_config", "viewImageUnitMsg");
        if (StringUtils.isNotBlank(viewImageUnitMsg)) {
            if ("*".equals(viewImageUnitMsg)) {
                return "";
            }
            // Any other non-blank configured value replaces the default text as given.
            unitMsg = viewImageUnitMsg;
        }
        return unitMsg;
    }



}
