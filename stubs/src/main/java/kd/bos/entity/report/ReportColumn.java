package kd.bos.entity.report;

/**
 * Stand-in for the platform's report column: a field with its style.
 */
public class ReportColumn extends AbstractReportColumn {
    private ColumnStyle style;

    public ColumnStyle getStyle() {
        return style;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }
}
