package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the platform's show parameter of a bill form: the row to open (none: a new one) and the status.
 */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return super.toString() + " " + status + (pkId == null ? "" : " pk " + pkId);
    }
}
