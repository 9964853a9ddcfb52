package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * Stand-in for the platform's image control metadata: its picture.
 */
public class ImageAp extends ControlAp {
    public void setImageKey(String imageKey) {
        properties.put("imageKey", imageKey);
    }

    public void setImageZoom(boolean zoom) {
        properties.put("imageZoom", zoom);
    }
}
