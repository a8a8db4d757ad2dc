package com.xk72.charles.lib;

/**
 * A readable message for an exception: its message (or class name) followed by its causes.
 */
public final class ExceptionFormatter {
    private ExceptionFormatter() {
    }

    public static String format(Throwable t) {
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (sb.length() > 0)
                sb.append("\n原因: ");
            String msg = c.getMessage();
            sb.append(msg != null && !msg.isEmpty() ? msg : c.getClass().getSimpleName());
        }
        return sb.toString();
    }
}
