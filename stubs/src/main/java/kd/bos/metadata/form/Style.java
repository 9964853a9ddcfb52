package kd.bos.metadata.form;

/**
 * Stand-in for the platform's style of a control: border, padding and margin.
 */
public class Style {
    private Border border;
    private Padding padding;
    private Margin margin;

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
