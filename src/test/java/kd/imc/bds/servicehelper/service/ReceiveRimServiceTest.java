/*
 * Saves and then deletes an expense bill through ReceiveRimService, starting from an empty store.
 * Each call also writes a row to bds_task_log, so the test checks the bill, its file and those
 * task rows.
 */
package kd.imc.bds.servicehelper.service;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bds.Pages;

public class ReceiveRimServiceTest {
    private static JSONObject call(String method, String json) {
        // The JSON text is passed as the service's Map argument.
        return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bds", "ReceiveRimService", method, (Map<?, ?>) JSON.parseObject(json));
    }

    @Test
    public void expenseBillsAreSavedAndDeletedAsTasks() {
        // A null seed leaves an empty store, so each get(0) below reads a row this test created.
        Pages.reset(null);
        assertEquals("0000", call("saveExpenseInfo", "{\"expenseId\":\"900\",\"expenseNum\":\"BX-9\",\"imageNo\":\"IMG-9\","
                + "\"attachList\":[{\"filePath\":\"/f/a.pdf\",\"fileName\":\"a.pdf\"}]}").getString("errcode"));
        DynamicObject bill = DataStore.rows("bds_bill").get(0);
        // The new bill takes imageNo and expenseNum at status 1, and its file keeps the
        // attachment's filePath as file_url.
        assertEquals("IMG-9/BX-9/1", bill.getString("image_no") + "/" + bill.getString("billno") + "/" + bill.getString("image_status"));
        assertEquals("/f/a.pdf", DataStore.rows("bds_file").get(0).getString("file_url"));
        DynamicObject task = DataStore.rows("bds_task_log").get(0);
        // The save task is tagged save with expense_id 900 read as a number, deal_status 3 and
        // syncInvoiceResource 1 in param_tag.
        assertEquals("save/900/3", task.getString("tag") + "/" + task.getLong("expense_id") + "/" + task.getString("deal_status"));
        assertEquals("1", JSON.parseObject(task.getString("param_tag")).getString("syncInvoiceResource"));

        assertEquals("0000", call("deleteExpenseInfo", "{\"expenseId\":\"900\"}").getString("errcode"));
        // Deleting sets the same bill to status 0 and adds a second task tagged delete; a request
        // without expenseId is refused.
        assertEquals("0", DataStore.findById("bds_bill", bill.getLong("id")).getString("image_status"));
        assertEquals("delete", DataStore.rows("bds_task_log").get(1).getString("tag"));
        assertEquals("expenseId为空", call("deleteExpenseInfo", "{}").getString("description"));
    }
}
