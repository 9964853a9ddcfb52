package kd.bos.host.outside;

import java.io.IOException;
import java.util.HashMap;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Replacement of the SMS gateway (setting send_msg_baseurl): a POST whose query carries client_id,
 * client_secret, phone, smscode (the template) and content sends the message; it keeps the query as the
 * request received and answers code 0, or refuses a message without phone, template or content.
 */
public class SmsGateway extends OutsideServer {
    public static final SmsGateway INSTANCE = new SmsGateway();

    @Override
    protected String settingKey() {
        return "send_msg_baseurl";
    }

    @Override
    protected boolean serve(HttpExchange exchange, String path, byte[] body) throws IOException {
        reply(exchange, path, new JSONObject(new HashMap<>(params(exchange.getRequestURI().getRawQuery()))));
        return true;
    }

    @Override
    protected JSONObject answer(String path, JSONObject request) {
        boolean ok = Stream.of("phone", "smscode", "content").allMatch(key -> request.getString(key) != null && !request.getString(key).isEmpty());
        JSONObject answer = new JSONObject();
        answer.put("code", ok ? 0 : 1);
        answer.put("message", ok ? "短信已发送至" + request.getString("phone") : "phone、smscode或content为空");
        return answer;
    }
}
