/*
 * Mutable holder for one bds_file row plus the invoices recognised on it.
 * FileCollectService.dynamicObjectToFileInfo fills it, setting children to a new empty list and
 * detail to the file's undeleted invoices. Its query method sorts the rows by file_seq, keeps rows
 * with file_parentid 0 as top files and appends every other row to its parent's children. newFile
 * reads the values back into a new row, and submit and bindFiles bind a top file together with its
 * children.
 */
package kd.imc.bds.common.collect.model;

import java.util.List;

import com.alibaba.fastjson.JSONArray;

/**
 * 采集文件（bds_file 的一行）及其合并到它下面的子文件
 */
public class FileInfo {
    private Long fileId;
    private String fileUrl;
    private String fileName;
    /**
     * Order key: rows are sorted ascending on it, and updateSort writes the current milliseconds
     * plus 0, 1, 2 and so on, in list order.
     */
    private long fileSeq;
    /**
     * Starts as "" rather than null, so newFile stores an empty type when none was set; the values
     * the code tests for are "cover" and "attach".
     */
    private String fileType = "";
    private String fileCollectNode;
    /**
     * setInvoiceRecognition writes "" for Chinese and "1" for global invoice recognition; newFile
     * stores null as "".
     */
    private String recognitionType;
    private String rescanStatus;
    /**
     * Filled from deal_status, the same column as dealStatus.
     */
    private String status;
    private String billNo;
    /**
     * 0, not null, for a file not yet bound to a bill, since newFile stores 0 when no bill is
     * given.
     */
    private Long billid;
    /**
     * The type name given when updateFileType moves the file into an attachment classification; ""
     * once it gets a plain type again.
     */
    private String otherAttach;
    /**
     * Null until set; bindFiles walks it without a null check, so an instance built by hand needs
     * a list before it reaches bindFiles.
     */
    private List<FileInfo> children;
    private String dealStatus;
    /**
     * Starts empty; dynamicObjectToFileInfo puts one object per undeleted invoice, keyed serialNo,
     * invoiceType, invoiceCode, invoiceNo and matchStatus.
     */
    private JSONArray detail = new JSONArray();
    private String fileSuffix;
    private String snapshotUrl;
    private String compressUrl;
    /**
     * The number of entries in the row's label collection, not a label value.
     */
    private int labelNum;
    private int rotationAngle;
    private int pageNum;
    /**
     * isRepeatFile looks for this hash among the undeleted files of the batch.
     */
    private String fileHash;

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSeq() {
        return fileSeq;
    }

    public void setFileSeq(long fileSeq) {
        this.fileSeq = fileSeq;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileCollectNode() {
        return fileCollectNode;
    }

    public void setFileCollectNode(String fileCollectNode) {
        this.fileCollectNode = fileCollectNode;
    }

    public String getRecognitionType() {
        return recognitionType;
    }

    public void setRecognitionType(String recognitionType) {
        this.recognitionType = recognitionType;
    }

    public String getRescanStatus() {
        return rescanStatus;
    }

    public void setRescanStatus(String rescanStatus) {
        this.rescanStatus = rescanStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getBillid() {
        return billid;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public String getOtherAttach() {
        return otherAttach;
    }

    public void setOtherAttach(String otherAttach) {
        this.otherAttach = otherAttach;
    }

    public List<FileInfo> getChildren() {
        return children;
    }

    public void setChildren(List<FileInfo> children) {
        this.children = children;
    }

    public String getDealStatus() {
        return dealStatus;
    }

    public void setDealStatus(String dealStatus) {
        this.dealStatus = dealStatus;
    }

    public JSONArray getDetail() {
        return detail;
    }

    public void setDetail(JSONArray detail) {
        this.detail = detail;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public String getCompressUrl() {
        return compressUrl;
    }

    public void setCompressUrl(String compressUrl) {
        this.compressUrl = compressUrl;
    }

    public int getLabelNum() {
        return labelNum;
    }

    public void setLabelNum(int labelNum) {
        this.labelNum = labelNum;
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(int rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }
}
