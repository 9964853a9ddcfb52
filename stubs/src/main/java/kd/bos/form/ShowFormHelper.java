package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * Stand-in for the platform's show parameter helpers.
 */
public class ShowFormHelper {
    /**
     * The parameter of the standard list of a bill form, as a picker when isLookUp.
     */
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(isLookUp);
        return parameter;
    }
}
