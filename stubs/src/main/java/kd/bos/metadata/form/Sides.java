package kd.bos.metadata.form;

/**
 * Stand-in for the four sides (CSS values) of a border, margin or padding of a control's style.
 */
public abstract class Sides {
    private String top;
    private String left;
    private String right;
    private String bottom;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}
