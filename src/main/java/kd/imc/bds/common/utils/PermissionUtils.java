package kd.imc.bds.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具
 */
public class PermissionUtils {
    /**
     * Whether the current user holds the permission item (a button's number) on the page's form.
     */
    public static boolean checkPermissionByNumber(IFormView view, String permNumber) {
        return PermissionServiceHelper.checkFunctionPermission(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getFormId(), permNumber) == 1;
    }
}
