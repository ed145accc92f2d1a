/*
 * Writes tagged log lines to stderr and offers small helpers: quoting lists, deleting trees,
 * reading text files, turning a class directory into a package name and running external commands.
 * Every log method goes through log, which adds the level and an optional bracketed tag.
 * throwable2String turns a stack trace into text for these log calls. runCommandEx relies on
 * readAll to drain both pipes of the child process.
 */
package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Logging and small file and process utilities. Every log call writes one line to stderr.
 */
public class Helper {
    static final AtomicLong counter = new AtomicLong();

    static void log(String level, String tag, String msg) {
        // ERRORLOG("X", "m") prints ERROR [X] m; a null tag drops the brackets.
        System.err.println(level + (tag == null ? "" : " [" + tag + "]") + " " + msg);
    }

    public static void DEBUG(String msg) {
        log("DEBUG", null, msg);
    }

    public static void DEBUG(String tag, String msg) {
        log("DEBUG", tag, msg);
    }

    public static void ERRORLOG(String msg) {
        log("ERROR", null, msg);
    }

    public static void ERRORLOG(String tag, String msg) {
        log("ERROR", tag, msg);
    }

    public static void INFOLOG(String msg) {
        log("INFO", null, msg);
    }

    public static String throwable2String(Throwable th) {
        StringWriter sw = new StringWriter();
        th.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void defaultCatch(Throwable th) {
        ERRORLOG(throwable2String(th));
    }

    /** A number that grows with every call in this process. */
    public static long getCounter() {
        // The first call in a process returns 1.
        return counter.incrementAndGet();
    }

    public static String readTextFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Replaces every occurrence of from. */
    public static String replace(String s, String from, String to) {
        // String.replace treats from literally, not as a regex, so a dot replaces only dots.
        return s.replace(from, to);
    }

    public static boolean removeDirectoryRecursively(String path) {
        return removeRecursively(new File(path));
    }

    static boolean removeRecursively(File f) {
        // A symbolic link is deleted as a link and its target is never listed, so a tree reached
        // through it is not recursed into.
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (children != null) {
            for (File c : children) {
                removeRecursively(c);
            }
        }
        // Children go first because a directory must be empty before it can be deleted. Their
        // results are ignored, so the return value is that of f alone.
        return f.delete();
    }

    /**
     * The package name that a directory of classes stands for: ".../cases" gives "cases".
     */
    public static String convertPathForJavaTask(String path) {
        // File.getName keeps only the last name, so /opt/app/cases gives cases.
        return new File(path).getName();
    }

    public static String toString(String[] items) {
        return toString(Arrays.asList(items));
    }

    public static String toString(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            // Each item is wrapped in single quotes, with a space between items: a and b give 'a'
            // 'b'.
            sb.append(sb.length() == 0 ? "" : " ").append("'").append(s).append("'");
        }
        return sb.toString();
    }

    /**
     * Runs the command and waits for it. envp null keeps this process's environment. The output is
     * the command's standard output, trimmed; its standard error is read and dropped.
     */
    public static RunCommandResult runCommandEx(String[] cmd, String[] envp) {
        try {
            final Process p = Runtime.getRuntime().exec(cmd, envp);
            // Standard error is drained on its own thread while this thread reads standard output.
            // Without this, a child that fills either pipe would block, and waitFor would never
            // return.
            Thread err = new Thread() {
                public void run() {
                    try {
                        readAll(p.getErrorStream());
                    } catch (IOException e) { }
                }
            };
            err.start();
            String out = readAll(p.getInputStream());
            int code = p.waitFor();
            err.join();
            return new RunCommandResult(code, out.trim());
        } catch (Exception e) {
            ERRORLOG("runCommandEx", throwable2String(e));
            // A failure to start or wait gives exit code -1 with empty output.
            return new RunCommandResult(-1, "");
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
        }
        in.close();
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
}
