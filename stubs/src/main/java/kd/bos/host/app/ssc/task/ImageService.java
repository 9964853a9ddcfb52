package kd.bos.host.app.ssc.task;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stands in for the image service of the shared-service task application (ssc/task), reached through
 * DispatchServiceHelper. It reads the XML it receives, an ImageList of Image elements: imageReady takes
 * each image with an image number and a bill number as ready for its task (kept in this process, with
 * scanClientIP, scanTime and scanUserID) and answers data = how many it took ("0" when none);
 * getImageInfo answers data = for each image number asked, what it took for it, or ready false.
 */
public class ImageService {
    private static final Map<String, JSONObject> READY = new ConcurrentHashMap<>();

    public JSONObject imageReady(String xml) {
        int taken = 0;
        for (JSONObject image : images(xml)) {
            if (!image.getString("imageNo").isEmpty() && !image.getString("billNo").isEmpty()) {
                image.put("ready", true);
                READY.put(image.getString("imageNo"), image);
                taken++;
            }
        }
        return answer(String.valueOf(taken));
    }

    public JSONObject getImageInfo(String xml) {
        JSONArray infos = new JSONArray();
        for (JSONObject image : images(xml)) {
            JSONObject info = READY.get(image.getString("imageNo"));
            if (info == null) {
                info = new JSONObject();
                info.put("imageNo", image.getString("imageNo"));
                info.put("ready", false);
            }
            infos.add(info);
        }
        return answer(infos);
    }

    private static JSONObject answer(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("data", data);
        return answer;
    }

    private static List<JSONObject> images(String xml) {
        NodeList nodes;
        try {
            nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("Image");
        } catch (Exception e) {
            throw new IllegalArgumentException("not an ImageList: " + e.getMessage(), e);
        }
        List<JSONObject> images = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            JSONObject image = new JSONObject();
            for (int a = 0; a < node.getAttributes().getLength(); a++) {
                image.put(node.getAttributes().item(a).getNodeName(), node.getAttributes().item(a).getNodeValue());
            }
            image.putIfAbsent("imageNo", "");
            image.putIfAbsent("billNo", "");
            images.add(image);
        }
        return images;
    }
}
