package kd.bos.host.outside;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Replacement of the migration data sources (setting migration_source_url): the systems that hold the
 * bills and files to migrate. It serves a JSON file that the run names (system property
 * migration.source.data): source number to rows, each row the source's own fields and its day ("date",
 * yyyy-MM-dd). POST /query {source, startDate, endDate} gives that source's rows of the range;
 * GET /files/PATH gives the file files/PATH beside the data file (the rows name their files so).
 */
public class MigrationSourceServer extends OutsideServer {
    public static final MigrationSourceServer INSTANCE = new MigrationSourceServer();

    @Override
    protected String settingKey() {
        return "migration_source_url";
    }

    private static Path data() {
        return Paths.get(System.getProperty("migration.source.data", "migration-source.json")).toAbsolutePath();
    }

    @Override
    protected boolean serve(HttpExchange exchange, String path, byte[] body) throws IOException {
        if (!path.startsWith("/files/")) {
            return false;
        }
        sendFile(exchange, data().getParent().resolve(path.substring(1)).normalize());
        return true;
    }

    @Override
    protected JSONObject answer(String path, JSONObject request) {
        JSONObject answer = new JSONObject();
        JSONArray rows = null;
        try {
            rows = Files.exists(data()) ? JSON.parseObject(new String(Files.readAllBytes(data()), StandardCharsets.UTF_8))
                    .getJSONArray(request.getString("source")) : null;
        } catch (IOException e) {
            answer.put("message", e.getMessage());
        }
        if (!"/query".equals(path) || rows == null) {
            answer.put("code", "1001");
            answer.put("message", "/query".equals(path) ? "数据源" + request.getString("source") + "不存在" : "unknown request " + path);
            return answer;
        }
        JSONArray found = new JSONArray();
        for (Object o : rows) {
            String day = ((JSONObject) o).getString("date");
            if (day.compareTo(request.getString("startDate")) >= 0 && day.compareTo(request.getString("endDate")) <= 0) {
                found.add(o);
            }
        }
        answer.put("code", "0000");
        answer.put("data", found);
        return answer;
    }
}
