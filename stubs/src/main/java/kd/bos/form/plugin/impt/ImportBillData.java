package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the platform's imported row: its fields (field key to value) and its row number.
 */
public class ImportBillData {
    private final JSONObject data;
    private final int dataIndex;

    public ImportBillData(JSONObject data, int dataIndex) {
        this.data = data;
        this.dataIndex = dataIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}
