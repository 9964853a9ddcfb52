package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the platform's report form plug-in base.
 */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
}
