/*
 * Writes timestamped log lines to a file through a PrintWriter that is opened at construction,
 * which truncates any existing file. Each level method formats the current time and hands a tagged
 * line to writeln, which flushes after every write. Debug lines are written only when the options
 * map has a non-null "debug" entry. The Throwable variants also write the stack trace to the same
 * writer and flush again.
 */
package com.welvilio.compile.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * implentation of Log，output log to file, provide debug log level
 *
 */
public class FileLogImpl implements Log {

    private final PrintWriter writer;

    private final Map<String, String> agentOptions;

    /**
     * Starts with an empty options map, so this instance never writes debug lines. A path that
     * cannot be opened for writing fails construction with a RuntimeException that wraps the
     * FileNotFoundException.
     */
    public FileLogImpl(String fileName) {
        super();
        agentOptions = new HashMap<String, String>();
        try {
            writer = new PrintWriter(new FileOutputStream(fileName));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

    }

    public FileLogImpl(Map<String, String> agentOptions, String fileName) {
        super();
        // The caller's map is held by reference, so a "debug" entry added to it later also turns
        // on debug output.
        this.agentOptions = agentOptions;
        try {
            writer = new PrintWriter(new FileOutputStream(fileName));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeln(String kind, String msg) {
        // Example: kind "warn" and msg "T disk low" produce the line "[warn] T disk low" followed
        // by a newline.
        writer.write("[" + kind + "] " + msg + "\n");
        writer.flush();
    }

    @Override
    public void info(String msg) {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads; that class is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        String timeStr = dateFormat.format(new Date());
        writeln("info", timeStr + " " + msg);
    }

    @Override
    public void debug(String msg) {
        if (agentOptions.get("debug") != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            String timeStr = dateFormat.format(new Date());
            writeln("debug", timeStr + " " + msg);
        }
    }

    @Override
    public void warning(String msg) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        String timeStr = dateFormat.format(new Date());
        writeln("warn", timeStr + " " + msg);

    }

    @Override
    public void warning(String msg, Throwable th) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        String timeStr = dateFormat.format(new Date());
        writeln("warn", timeStr + " " + msg);
        // printStackTrace writes without flushing, so the extra flush is needed to get the trace
        // to the file straight away.
        th.printStackTrace(writer);
        writer.flush();
    }

    @Override
    public void error(String msg) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        String timeStr = dateFormat.format(new Date());
        writeln("error", timeStr + " " + msg);

    }

    @Override
    public void error(String msg, Throwable th) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        String timeStr = dateFormat.format(new Date());
        writeln("error", timeStr + " " + msg);
        th.printStackTrace(writer);
        writer.flush();

    }


}
