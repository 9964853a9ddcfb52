/*
 * Forwards expense image save and delete requests to ImagePushService, creating a new instance for
 * each call. Save also flags the request for invoice resource synchronization.
 */
package kd.imc.bds.servicehelper.service;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.expense.ImagePushService;

public class ReceiveRimService
{
    private static final Log logger = LogFactory.getLog(ReceiveRimService.class);

    public Map<String, Object> saveExpenseInfo(Map<String, Object> param) {
        // This writes into the caller's map, so the caller sees the added key. A null map would
        // throw here.
        param.put("syncInvoiceResource", "1");
        //调用费控推送图片接口
        ImagePushService ips = new ImagePushService();
        logger.info("影像保存 ReceiveRimService {} {} {}", param.get("expenseNum"),param.get("expenseId"),param.get("entityId"));
        return ips.saveExpenseInfo(param);
    }

    public Map<String, Object> deleteExpenseInfo(Map<String, Object> param) {

        ImagePushService ips = new ImagePushService();

        return ips.deleteExpenseInfo(param);
    }
}
