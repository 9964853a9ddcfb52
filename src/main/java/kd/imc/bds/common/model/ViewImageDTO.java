/*
 * Holds one image group for viewing in final fields. The constructor keeps the name and both
 * arrays as given, and the getters return the same references, so a change made to an array
 * through a getter is seen by every holder of this object.
 */
package kd.imc.bds.common.model;

import com.alibaba.fastjson.JSONArray;

/**
 * 影像调阅的一组影像：组名、组内影像行（每张发票一行）与展示行（同一文件的行合为一行，流水号以逗号相连）
 */
public class ViewImageDTO {
    private final String groupName;
    private final JSONArray groupData;
    private final JSONArray viewData;

    public ViewImageDTO(String groupName, JSONArray groupData, JSONArray viewData) {
        this.groupName = groupName;
        this.groupData = groupData;
        this.viewData = viewData;
    }

    public String getGroupName() {
        return groupName;
    }

    public JSONArray getGroupData() {
        return groupData;
    }

    public JSONArray getViewData() {
        return viewData;
    }
}
