package kd.bos.form.control.events;

/**
 * Stand-in for the platform's upload listener: beforeUpload (the picked files), upload, then afterUpload.
 */
public interface UploadListener {
    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
