/*
 * Declares the six calls every logger offers: info, debug, and warning and error each with or
 * without a throwable.
 */
package com.welvilio.compile.util;

/**
 * The log that the hooks and visitors write to: a file (FileLogImpl) or System.err (SystemErrLog).
 */
public interface Log {

    void info(String msg);

    void debug(String msg);

    void warning(String msg);

    void warning(String msg, Throwable th);

    void error(String msg);

    void error(String msg, Throwable th);
}
