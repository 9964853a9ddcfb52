/*
 * Styles a numbered step indicator on a form view. For each step from 1 to steps it updates the
 * metadata of controls stepN, statusN and processN. Steps up to status are coloured with
 * themeColor and use solid borders; later steps use #CCCCCC and dashed process borders. Only the
 * step equal to focusPage gets followTheme true. Both status and focusPage must be integer
 * strings, since Integer.parseInt throws NumberFormatException otherwise. Example: steps 3, status
 * "2" and focusPage "2" colour steps 1 and 2, leave step 3 grey with a dashed process border, and
 * let only step 2 follow the theme.
 */
package kd.imc.bds.formplugin.scan;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class StepsUtils {

    public static void resetSteps(int steps, String focusPage,String status,IFormView view) {
        // Steps are 1-based to match the numeric suffixes of the control keys.
        for (int step = 1; step <= steps; step++) {
            setStepStyle(status, focusPage,view,step);
            setStatueStyle(status,view,step);
            setProcess(status,view,step);
        }
    }

    private static void setStepStyle(String status, String focusPage,IFormView view,int step) {
        Map<String, Object> colorMap = new HashMap<>();
        String stepColor = "#CCCCCC";
        String linestyle = "1px_solid_#CCCCCC";
        if (Integer.parseInt(status) >= step) {
            stepColor = "themeColor";
            linestyle = "1px_solid_themeColor";
        }
        if (Integer.parseInt(focusPage) == step) {
            colorMap.put("followTheme", Boolean.TRUE);
        } else {
            colorMap.put("followTheme", Boolean.FALSE);
        }
        colorMap.put("fc", stepColor);
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        // The same line style is applied to all four sides of the step border.
        border.put("t", linestyle);
        border.put("l", linestyle);
        border.put("r", linestyle);
        border.put("b", linestyle);
        style.put("b", border);
        colorMap.put("s", style);
        view.updateControlMetadata("step" + step, colorMap);
    }

    private static void setStatueStyle(String status,IFormView view,int step) {
        String statusColor = "#CCCCCC";
        if (Integer.parseInt(status) >= step) {
            statusColor = "themeColor";
        }
        Map<String, Object> colorMap = new HashMap<>();
        colorMap.put("fc", statusColor);
        view.updateControlMetadata("status" + step, colorMap);
    }

    private static void setProcess(String status,IFormView view,int step) {
        Map<String, Object> propertiesMap = new HashMap<>();
        Map<String, Object> style = new HashMap<>();
        String linestyle = "1px_dashed_#CCCCCC";
        // The process connector stays grey either way; reaching the step only switches it from
        // dashed to solid on its top and left borders.
        if (Integer.parseInt(status) >= step) {
            linestyle = "1px_solid_#CCCCCC";
        }
        Map<String, Object> border = new HashMap<>();
        border.put("t", linestyle);
        border.put("l", linestyle);
        style.put("b", border);
        propertiesMap.put("s", style);
        view.updateControlMetadata("process" + step, propertiesMap);
    }

}
