// slf4j's binding to Android's log (see StaticLoggerBinder): writes to android.util.Log under a tag
// made from the logger name (at most 23 characters, Android's old limit): package parts cut to
// their first letter, then the class name alone, then cut with a trailing '*'. Trace and debug
// are written only while the static switch setDebugEnabled is on (it is on at first).
package org.slf4j.impl;

import android.util.Log;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

public class AndroidLogger extends MarkerIgnoringBase {

    private static final int MAX_TAG_LENGTH = 23;

    private static volatile boolean debugEnabled = true;

    private final String tag;

    AndroidLogger(String name) {
        // The logger's name is the full logger name here, while slf4j-android's adapter takes the
        // shortened tag as its name.
        this.name = name;
        this.tag = tagOf(name);
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    static String tagOf(String name) {
        if (name.length() <= MAX_TAG_LENGTH) {
            return name;
        }
        String[] parts = name.split("\\.");
        StringBuilder shortName = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            if (!parts[i].isEmpty()) {
                shortName.append(parts[i].charAt(0));
            }
            shortName.append('.');
        }
        shortName.append(parts[parts.length - 1]);
        if (shortName.length() <= MAX_TAG_LENGTH) {
            return shortName.toString();
        }
        String className = parts[parts.length - 1];
        if (className.length() <= MAX_TAG_LENGTH) {
            return className;
        }
        return className.substring(0, MAX_TAG_LENGTH - 1) + '*';
    }

    private void log(int priority, String msg, Throwable t) {
        Log.println(priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
    }

    private void format(int priority, String format, Object... arguments) {
        FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
        log(priority, tuple.getMessage(), tuple.getThrowable());
    }

    @Override
    public boolean isTraceEnabled() {
        // Only the static switch decides this; slf4j-android's adapter asks Log.isLoggable for the
        // tag and level instead, so Android's log-level settings have no effect here.
        return debugEnabled;
    }

    @Override
    public void trace(String msg) {
        if (debugEnabled) {
            log(Log.VERBOSE, msg, null);
        }
    }

    @Override
    public void trace(String format, Object arg) {
        if (debugEnabled) {
            format(Log.VERBOSE, format, arg);
        }
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        if (debugEnabled) {
            format(Log.VERBOSE, format, arg1, arg2);
        }
    }

    @Override
    public void trace(String format, Object... arguments) {
        if (debugEnabled) {
            format(Log.VERBOSE, format, arguments);
        }
    }

    @Override
    public void trace(String msg, Throwable t) {
        if (debugEnabled) {
            log(Log.VERBOSE, msg, t);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public void debug(String msg) {
        if (debugEnabled) {
            log(Log.DEBUG, msg, null);
        }
    }

    @Override
    public void debug(String format, Object arg) {
        if (debugEnabled) {
            format(Log.DEBUG, format, arg);
        }
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        if (debugEnabled) {
            format(Log.DEBUG, format, arg1, arg2);
        }
    }

    @Override
    public void debug(String format, Object... arguments) {
        if (debugEnabled) {
            format(Log.DEBUG, format, arguments);
        }
    }

    @Override
    public void debug(String msg, Throwable t) {
        if (debugEnabled) {
            log(Log.DEBUG, msg, t);
        }
    }

    @Override
    public boolean isInfoEnabled() {
        // Always true here, and the same holds for warn and error below, where slf4j-android asks
        // Log.isLoggable.
        return true;
    }

    @Override
    public void info(String msg) {
        log(Log.INFO, msg, null);
    }

    @Override
    public void info(String format, Object arg) {
        format(Log.INFO, format, arg);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        format(Log.INFO, format, arg1, arg2);
    }

    @Override
    public void info(String format, Object... arguments) {
        format(Log.INFO, format, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        log(Log.INFO, msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public void warn(String msg) {
        log(Log.WARN, msg, null);
    }

    @Override
    public void warn(String format, Object arg) {
        format(Log.WARN, format, arg);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        format(Log.WARN, format, arg1, arg2);
    }

    @Override
    public void warn(String format, Object... arguments) {
        format(Log.WARN, format, arguments);
    }

    @Override
    public void warn(String msg, Throwable t) {
        log(Log.WARN, msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public void error(String msg) {
        log(Log.ERROR, msg, null);
    }

    @Override
    public void error(String format, Object arg) {
        format(Log.ERROR, format, arg);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        format(Log.ERROR, format, arg1, arg2);
    }

    @Override
    public void error(String format, Object... arguments) {
        format(Log.ERROR, format, arguments);
    }

    @Override
    public void error(String msg, Throwable t) {
        log(Log.ERROR, msg, t);
    }
}
