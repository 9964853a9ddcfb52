package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Stand-in for the platform's close callback: the action id the shown form's return data comes back under.
 */
public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
