/*
 * Holds the old image server's base URL and the user id for viewing images;
 * MigrationImageUtils.getUrlConfig fills both from bds_config.
 */
package kd.imc.bds.common.migration.bean;

/**
 * 旧影像服务器（道可维斯）的连接配置：服务地址与查看影像的用户
 */
public class ConfigBean {
    private String url;
    private String userId;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
