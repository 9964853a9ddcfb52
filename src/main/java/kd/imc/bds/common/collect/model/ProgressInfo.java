package kd.imc.bds.common.collect.model;

/**
 * 一个上传批次的识别进度
 */
public class ProgressInfo {
    private String uploadBatch;
    private int fileCount;
    private int dealCount;
    private boolean needFresh;

    public String getUploadBatch() {
        return uploadBatch;
    }

    public void setUploadBatch(String uploadBatch) {
        this.uploadBatch = uploadBatch;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public int getDealCount() {
        return dealCount;
    }

    public void setDealCount(int dealCount) {
        this.dealCount = dealCount;
    }

    public boolean isNeedFresh() {
        return needFresh;
    }

    public void setNeedFresh(boolean needFresh) {
        this.needFresh = needFresh;
    }

    /**
     * Percent of the batch's files dealt with; 0 for an empty batch.
     */
    public int getProgress() {
        return fileCount == 0 ? 0 : Math.min(100, dealCount * 100 / fileCount);
    }

    /**
     * Whether every file of a non-empty batch has been dealt with.
     */
    public boolean isFinish() {
        return fileCount > 0 && dealCount >= fileCount;
    }
}
