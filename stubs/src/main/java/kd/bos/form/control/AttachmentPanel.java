package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.host.HostView;

/**
 * Stand-in for the platform's attachment panel: the attachments shown on it (maps of name, url, uid,
 * size, ...), kept in the view's control state.
 */
public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    /**
     * Adds the attachments to the panel.
     */
    public void upload(List<Map<String, Object>> attachmentData) {
        attachments.addAll(attachmentData);
        ((HostView) getView()).setControlState(getKey(), "attachments", getAttachmentData());
    }
}
