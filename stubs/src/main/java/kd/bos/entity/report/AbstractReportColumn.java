package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the platform's report column or column group: its field key and caption.
 */
public abstract class AbstractReportColumn {
    private String fieldKey;
    private LocaleString caption;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
