package kd.bos.entity.report;

/**
 * Stand-in for the platform's report column style: the text alignment.
 */
public class ColumnStyle {
    private String textAlign;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
