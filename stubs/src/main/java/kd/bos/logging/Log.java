/*
 * Prints to standard error instead of going to the platform's configured log output, filling each
 * {} in order with the next argument.
 */
package kd.bos.logging;

/**
 * Stand-in for the platform's log: messages with {} places go to standard error.
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), new Object[]{e});
    }

    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        String text = String.valueOf(msg);
        for (int i = 0; i < text.length(); i++) {
            if (text.startsWith("{}", i) && args != null && argIndex < args.length) {
                sb.append(args[argIndex++]);
                i++;
            } else {
                sb.append(text.charAt(i));
            }
        }
        System.err.println("[" + level + "] " + name + ": " + sb);
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable && !"INFO".equals(level)) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
