package kd.bos.fileservice;

/**
 * Stand-in for the platform's file service factory.
 */
public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
