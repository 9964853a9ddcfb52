package kd.bos.form.control.events;

/**
 * Stand-in for the platform's upload listener: upload, then afterUpload.
 */
public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
