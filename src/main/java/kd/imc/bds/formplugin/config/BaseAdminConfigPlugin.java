/*
 * Admin tool form with two buttons. The unlock button removes the cache entry keyed by the entered
 * bill id, which releases an image-collection page. The operation button runs the action named in
 * the opera field, using the param field as input. For pushK2, getId and getEventCode a local
 * action runs first. After that, every operation, including these three, is passed to
 * BaseConfigService.opera and its result is shown.
 */
package kd.imc.bds.formplugin.config;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.imageplatform.impl.ImagePlatformK2ServiceImpl;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.service.scheme.BaseConfigService;
import kd.imc.bds.common.utils.CacheHelper;

public class BaseAdminConfigPlugin extends LicenseFormPlugin {
    private static final Log logger = LogFactory.getLog(BaseAdminConfigPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("unlock_scan_button", "opera_button");
    }


    @Override
    public void click(EventObject evt) {
        Button source = (Button) evt.getSource();
        String key = source.getKey();
        if ("unlock_scan_button".equals(key)) {
            Object unLockBillId = this.getModel().getValue("unlock_scan_edit");
            if (unLockBillId == null) {
                this.getView().showTipNotification("请输入需要解锁的单据ID");
                return;
            }
            // The entered bill id is used directly as the cache key to remove.
            CacheHelper.remove(unLockBillId.toString());
            this.getView().showSuccessNotification("影像采集页面解锁成功");
        } else if ("opera_button".equals(key)) {
            Object opera = this.getModel().getValue("opera");
            Object param = this.getModel().getValue("param");
            if ("pushK2".equals(opera)) {
                HashMap<String, Object> methodParam = new HashMap<>();
                methodParam.put("imageNo", param);
                try {
                    // Any Throwable from the push is only logged, so the handler still reaches the
                    // BaseConfigService call below.
                    new ImagePlatformK2ServiceImpl().pushImageReadyToImagePlatform(methodParam);
                } catch (Throwable e) {
                    logger.error(e);
                }
            } else if ("getId".equals(opera)) {
                // Saves a blank object of the named entity only to get a generated id. It then
                // deletes the object at once and shows the id.
                if (param != null && StringUtils.isNotEmpty(param.toString())) {
                    String entity = param.toString();
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                    long id = obj.getLong("id");
                    DeleteServiceHelper.delete(entity, new QFilter("id", "=", id).toArray());
                    this.getView().showTipNotification("生成的ID为:" + id);
                }
            } else if ("getEventCode".equals(opera)) {
                if (param != null && StringUtils.isNotEmpty(param.toString())) {
                    // param must be JSON text here; anything else makes parseObject throw, and the
                    // exception leaves the handler.
                    JSONObject paramJ = JSONObject.parseObject(param.toString());
                    String eventCode = EventCodeUtils.getEventCode(paramJ);
                    this.getView().showTipNotification("生成的eventCode为:" + eventCode);
                }
            }
            // Runs for every opera value, including the three handled above and null, and also
            // after a pushK2 failure that was only logged.
            String ret = new BaseConfigService().opera(opera, param);
            this.getView().showSuccessNotification("success:" + ret);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        evt.getItemKey();

    }

}
