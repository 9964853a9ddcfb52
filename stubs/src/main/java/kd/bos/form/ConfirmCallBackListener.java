package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Stand-in for the platform's confirm callback: the id the answer comes back under, and the plug-in it
 * goes to (the page's plug-ins when none is named).
 */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
