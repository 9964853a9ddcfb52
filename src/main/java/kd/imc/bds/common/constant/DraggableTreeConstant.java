/*
 * A mutable tree node for the collect page's draggable file tree: getter and setter pairs carry
 * each node's display data, and the children list nests nodes of the same type to any depth. A
 * tree is built by setting fields and attaching children through addChildren or setChildren. The
 * class holds no other state and checks nothing, so calls can come in any order and every value is
 * stored as given.
 */
package kd.imc.bds.common.constant;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

/**
 * 采集页文件树（draggabletree 控件）的节点：单据根节点 coverNo、分类节点 title、文件节点 file
 */
public class DraggableTreeConstant {
    private String id;
    private String title;
    private String titleDes;
    private String itemType;
    private String titleType;
    private String fileType;
    private String status;
    private String statusDes;
    private String fullStatusDes;
    /**
     * The int fields errorCount, index, angle and labelNum read 0 until set, while the String,
     * list and JSON fields read null.
     */
    private int errorCount;
    private int index;
    private int angle;
    /**
     * Null until addChildren or setChildren runs, so a leaf node returns null from getChildren
     * rather than an empty list.
     */
    private List<DraggableTreeConstant> children;
    private List<String> iconList;
    private String attachTypeName;
    private String compressUrl;
    private String imgUrl;
    private String docUrl;
    private String displayFlag;
    private String extName;
    private int labelNum;
    /**
     * A fastjson array held by reference, so changes made to it after setDetail show through
     * getDetail.
     */
    private JSONArray detail;
    private String fileName;
    private String rescanStatus;
    private String isMatch;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleDes() {
        return titleDes;
    }

    public void setTitleDes(String titleDes) {
        this.titleDes = titleDes;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getTitleType() {
        return titleType;
    }

    public void setTitleType(String titleType) {
        this.titleType = titleType;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDes() {
        return statusDes;
    }

    public void setStatusDes(String statusDes) {
        this.statusDes = statusDes;
    }

    public String getFullStatusDes() {
        return fullStatusDes;
    }

    public void setFullStatusDes(String fullStatusDes) {
        this.fullStatusDes = fullStatusDes;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    /**
     * Returns the node's own list, not a copy, so adding to or removing from it changes this
     * node's children.
     */
    public List<DraggableTreeConstant> getChildren() {
        return children;
    }

    /**
     * Replaces the whole list, and later addChildren calls append to this same list. It must
     * therefore accept add: a fixed-size list such as one from Arrays.asList throws
     * UnsupportedOperationException there. Passing null makes the next addChildren start a fresh
     * list.
     */
    public void setChildren(List<DraggableTreeConstant> children) {
        this.children = children;
    }

    public List<String> getIconList() {
        return iconList;
    }

    public void setIconList(List<String> iconList) {
        this.iconList = iconList;
    }

    public String getAttachTypeName() {
        return attachTypeName;
    }

    public void setAttachTypeName(String attachTypeName) {
        this.attachTypeName = attachTypeName;
    }

    public String getCompressUrl() {
        return compressUrl;
    }

    public void setCompressUrl(String compressUrl) {
        this.compressUrl = compressUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getDocUrl() {
        return docUrl;
    }

    public void setDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }

    public String getDisplayFlag() {
        return displayFlag;
    }

    public void setDisplayFlag(String displayFlag) {
        this.displayFlag = displayFlag;
    }

    public String getExtName() {
        return extName;
    }

    public void setExtName(String extName) {
        this.extName = extName;
    }

    public int getLabelNum() {
        return labelNum;
    }

    public void setLabelNum(int labelNum) {
        this.labelNum = labelNum;
    }

    public JSONArray getDetail() {
        return detail;
    }

    public void setDetail(JSONArray detail) {
        this.detail = detail;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRescanStatus() {
        return rescanStatus;
    }

    public void setRescanStatus(String rescanStatus) {
        this.rescanStatus = rescanStatus;
    }

    public String getIsMatch() {
        return isMatch;
    }

    public void setIsMatch(String isMatch) {
        this.isMatch = isMatch;
    }

    /**
     * Adds a child node, making the children list on first use.
     */
    public void addChildren(DraggableTreeConstant child) {
        // Only a null list is replaced; an empty list set through setChildren is kept and appended
        // to.
        if (children == null) {
            children = new ArrayList<>();
        }
        // Nothing checks for duplicates or cycles: adding the same node twice lists it twice, and
        // adding an ancestor makes the tree recursive.
        children.add(child);
    }
}
