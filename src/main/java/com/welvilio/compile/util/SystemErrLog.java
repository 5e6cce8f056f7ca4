/*
 * Writes each log call as one line to standard error, followed by the throwable's stack trace when
 * one is given. The options map decides whether debug lines appear.
 */
package com.welvilio.compile.util;

import java.util.Map;

/**
 * Log to System.err: one line "[kind] message" a call; debug lines only when the options hold
 * "debug".
 */
public class SystemErrLog implements Log {

    /**
     * Kept by reference and read on every debug call, so debug is on whenever the map holds the
     * key with any value, even "".
     */
    private final Map<String, String> agentOptions;

    public SystemErrLog(Map<String, String> agentOptions) {
        super();
        this.agentOptions = agentOptions;
    }

    private void writeln(String kind, String msg) {
        System.err.println("[" + kind + "] " + msg);
    }

    @Override
    public void info(String msg) {
        writeln("info", msg);
    }

    @Override
    public void debug(String msg) {
        // Written only when the options map holds a non-null "debug" value.
        if (agentOptions.get("debug") != null) {
            writeln("debug", msg);
        }
    }

    @Override
    public void warning(String msg) {
        writeln("warn", msg);
    }

    @Override
    public void warning(String msg, Throwable th) {
        writeln("warn", msg);
        // printStackTrace() also writes to System.err, so the trace directly follows its line.
        th.printStackTrace();
    }

    @Override
    public void error(String msg) {
        writeln("error", msg);
    }

    @Override
    public void error(String msg, Throwable th) {
        writeln("error", msg);
        th.printStackTrace();
    }
}
