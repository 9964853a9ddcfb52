package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's progress tick: the bar, and the progress the listener sets.
 */
public class ProgressEvent extends EventObject {
    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
