package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;
import kd.bos.host.HostView;

/**
 * Stand-in for the platform's progress bar: while started, each tick of the page (HostView.progress)
 * asks its listeners for the progress; its state "running" and "percent" are kept in the view.
 */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return listeners;
    }

    public void start() {
        ((HostView) getView()).setControlState(getKey(), "running", Boolean.TRUE);
    }

    public void stop() {
        ((HostView) getView()).setControlState(getKey(), "running", Boolean.FALSE);
    }

    public void setPercent(int percent) {
        ((HostView) getView()).setControlState(getKey(), "percent", percent);
    }
}
