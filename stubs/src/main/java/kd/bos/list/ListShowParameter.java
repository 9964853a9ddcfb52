package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the platform's show parameter of a list: the bill form listed and whether it is a
 * lookup (picker) list, and the filter it is shown with.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * The bill form listed, else the list form.
     */
    @Override
    public String getIdentifyFormId() {
        return billFormId != null ? billFormId : getFormId();
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    public String toString() {
        return super.toString() + " list of " + billFormId + (lookUp ? " lookup" : "")
                + (listFilterParameter.getFilter() == null ? "" : " filter " + listFilterParameter);
    }
}
