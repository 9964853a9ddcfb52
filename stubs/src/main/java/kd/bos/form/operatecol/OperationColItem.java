package kd.bos.form.operatecol;

/**
 * Stand-in for the platform's link of an operation column in one row: its operation and visibility
 * (items are made by the front end that renders the column, which this host does not do).
 */
public class OperationColItem {
    private String operationKey;
    private boolean visible = true;

    public String getOperationKey() {
        return operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
