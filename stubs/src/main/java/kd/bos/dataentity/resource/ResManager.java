package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's multi-language resources: the text given is the text shown, with the
 * arguments put into its %1$s places.
 */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
