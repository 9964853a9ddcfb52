/*
 * Calls MiddleStageService with a plain list argument: imageReady takes maps of image fields, and
 * getImageInfo takes image numbers. Both reply with a JSONObject holding errcode and data. One
 * image is marked ready and then queried along with one that never was.
 */
package kd.imc.bds.servicehelper.service;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DispatchServiceHelper;

public class MiddleStageServiceTest {
    private static JSONObject call(String method, Object arg) {
        return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bds", "MiddleStageService", method, arg);
    }

    @Test
    public void readyImagesAreHandedToTheSharedServiceAndQueried() {
        Map<String, Object> image = new HashMap<>();
        image.put("imageNo", "MS-1");
        image.put("billNo", "BX-1");
        image.put("scanUserID", "u1");
        JSONObject ready = call("imageReady", Collections.singletonList(image));
        // One image sent, and data reads 1.
        assertEquals("0000/1", ready.getString("errcode") + "/" + ready.getString("data"));

        JSONArray info = call("getImageInfo", Arrays.asList("MS-1", "MS-2")).getJSONArray("data");
        // Results follow query order: the ready image returns its billNo, scanUserID and ready
        // true.
        assertEquals("BX-1/u1/true", info.getJSONObject(0).getString("billNo") + "/" + info.getJSONObject(0).getString("scanUserID")
                + "/" + info.getJSONObject(0).getString("ready"));
        // MS-2, never marked ready, still returns with ready false.
        assertEquals("MS-2/false", info.getJSONObject(1).getString("imageNo") + "/" + info.getJSONObject(1).getString("ready"));

        image.put("imageNo", "");
        // An empty imageNo gets 1001, and an empty query list gets 2002.
        assertEquals("1001", call("imageReady", Collections.singletonList(image)).getString("errcode"));
        assertEquals("2002", call("getImageInfo", Collections.emptyList()).getString("errcode"));
    }
}
