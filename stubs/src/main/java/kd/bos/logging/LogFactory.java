package kd.bos.logging;

/**
 * Stand-in for the platform's log factory.
 */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
