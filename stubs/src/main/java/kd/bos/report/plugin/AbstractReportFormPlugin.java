package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.ReportExportInitializeEvent;

/**
 * Stand-in for the platform's report form plug-in base: the export events.
 */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    /**
     * Before an export: the plug-in may set merge rules.
     */
    public void exportInitialize(ReportExportInitializeEvent event) {
    }

    /**
     * Before the export is written: the plug-in may change the columns (in place) and the rows.
     */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
                                     NumberFormatProvider numberFormatProvider) {
    }
}
