package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the platform's list plug-in base.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
