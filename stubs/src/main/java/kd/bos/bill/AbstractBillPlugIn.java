package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the platform's bill form plug-in base.
 */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
