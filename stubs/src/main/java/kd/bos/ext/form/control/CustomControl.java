package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.host.HostView;

/**
 * Stand-in for the platform's custom control (a front-end widget such as the scanner or the file tree):
 * the data the plug-in sends to it is kept, as JSON, in the view's control state "data". The widget's
 * answers come back to the plug-ins as custom events (HostView.customEvent).
 */
public class CustomControl extends Control {
    public void setData(Object data) {
        ((HostView) getView()).setControlState(getKey(), "data", JSON.toJSONString(data));
    }
}
