/*
 * Runs shell commands as root through one long-lived su process. getShell lazily creates the
 * shared RootShell, and runCommand calls its execute under the class lock, so commands sent
 * through runCommand never overlap. execute opens su when any of its three streams is missing,
 * discards leftover output, then writes the command followed by end markers. It reads stdout on
 * the calling thread while a helper thread reads stderr, and returns the stdout lines, or null
 * when root is unavailable, an I/O error occurs or stderr reports an error. hasSuBinary separately
 * checks fixed directories for an su file.
 */
package com.velvatra.ezfiles.util;

import com.velvatra.ezfiles.FileManagerLog;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class RootShellUtils {
    private static final Logger LOG = FileManagerLog.getLogger(RootShellUtils.class);
    /**
     * Each entry ends with a slash, so hasSuBinary appends "su" directly; for example
     * "/system/xbin/" becomes "/system/xbin/su".
     */
    static final String[] SU_PATHS = new String[]{"/data/bin/", "/system/bin/", "/system/xbin/", "/sbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
    /**
     * Shared by every runCommand call; its streams stay open between commands, so the same su
     * process is reused.
     */
    static RootShell shell;

    public static class RootShell {
        DataOutputStream stdin;
        BufferedReader stderr;
        BufferedReader stdout;

        /**
         * Starts su and wraps its three pipes; on a null pipe it returns false with the streams
         * found so far already assigned, and execute treats the shell as open only when all three
         * are non-null.
         */
        public boolean open() {
            try {
                Process exec = Runtime.getRuntime().exec("su");
                OutputStream outputStream = exec.getOutputStream();
                if (outputStream == null) {
                    return false;
                }
                this.stdin = new DataOutputStream(outputStream);
                InputStream inputStream = exec.getInputStream();
                if (inputStream == null) {
                    return false;
                }
                this.stdout = new BufferedReader(new InputStreamReader(inputStream));
                InputStream errorStream = exec.getErrorStream();
                if (errorStream == null) {
                    return false;
                }
                this.stderr = new BufferedReader(new InputStreamReader(errorStream));
                return true;
            } catch (Exception e) {
                // Failures whose message contains "Permission denied" are not reported; any other
                // exception, including one with a null message, is sent through Reporter before
                // the streams are closed.
                if (e.getMessage() == null || !e.getMessage().contains("Permission denied")) {
                    ReportBuilder report = Reporter.create();
                    report.begin();
                    report.setName("Root command start error");
                    report.setThrowable(e);
                    report.send();
                }
                close();
                return false;
            }
        }

        /**
         * Each stream is closed on its own, so a failure on one does not skip the others; a field
         * is set to null only after its close succeeds.
         */
        public void close() {
            DataOutputStream dataOutputStream = this.stdin;
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                    this.stdin = null;
                } catch (IOException unused) {
                }
            }
            BufferedReader bufferedReader = this.stdout;
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                    this.stdout = null;
                } catch (IOException unused2) {
                }
            }
            BufferedReader bufferedReader2 = this.stderr;
            if (bufferedReader2 != null) {
                try {
                    bufferedReader2.close();
                    this.stderr = null;
                } catch (IOException unused3) {
                }
            }
        }

        /**
         * Closing first drops any half-open streams before a fresh su is started; a failed start
         * becomes RootUnavailableException, which runCommand turns into null.
         */
        private void ensureRooted() throws RootUnavailableException {
            close();
            if (!open()) {
                throw new RootUnavailableException();
            }
        }

        /**
         * Reads until a line ending in the marker or the end of the stream, and drops the marker
         * line. Because the test is endsWith, output that lacks a final newline, such as
         * "doneEND_OF_CMD", is dropped together with the marker.
         */
        private ArrayList<String> readOutputLines() throws IOException {
            ArrayList<String> arrayList = new ArrayList<>();
            while (true) {
                String readLine = this.stdout.readLine();
                if (readLine == null || readLine.endsWith("END_OF_CMD")) {
                    return arrayList;
                }
                arrayList.add(readLine);
            }
        }

        /**
         * Same marker rule as readOutputLines, applied to stderr; each collected line is also
         * logged at severe level.
         */
        private ArrayList<String> readErrorLines() throws IOException {
            ArrayList<String> arrayList = new ArrayList<>();
            while (true) {
                String readLine = this.stderr.readLine();
                if (readLine == null || readLine.endsWith("END_OF_CMD")) {
                    return arrayList;
                }
                RootShellUtils.LOG.severe("root execute error : " + readLine);
                arrayList.add(readLine);
            }
        }

        // Each command is followed by end markers on stdout and stderr so the readers know where it ends.
        private void writeCommand(String str) throws IOException {
            this.stdin.write((str + "\n").getBytes());
            this.stdin.write("echo END_OF_CMD\n".getBytes());
            this.stdin.write(">&2 echo END_OF_CMD\n".getBytes());
            this.stdin.flush();
        }

        public ArrayList<String> execute(String command) throws RootUnavailableException {
            boolean reopened;
            if (this.stdin != null && this.stderr != null && this.stdout != null) {
                reopened = false;
            } else {
                ensureRooted();
                reopened = true;
            }
            try {
                // A freshly opened shell may already have error output pending; the marker written
                // here ends its read.
                if (reopened && this.stderr.ready()) {
                    this.stdin.write(">&2 echo END_OF_CMD\n".getBytes());
                    this.stdin.flush();
                    ArrayList<String> errorLines = readErrorLines();
                    // Error verdict, used again below: a non-empty first stderr line with no '+'
                    // means failure and yields null. For example "ls: /x: No such file or
                    // directory" gives null, while "+ ls" or an empty first line lets the stdout
                    // lines through.
                    if (errorLines.size() > 0) {
                        String firstLine = errorLines.get(0);
                        if (!"".equals(firstLine) && firstLine != null && !containsPlus(firstLine)) {
                            return null;
                        }
                    }
                }
                // Anything still buffered from an earlier command is read and thrown away so it is
                // not taken as this command's output; reaching the end of the stream means su has
                // exited, so a new shell is started.
                if (this.stderr.ready()) {
                    AssertUtils.debugLog("error reader already has something");
                    while (this.stderr.ready()) {
                        if (this.stderr.read() == -1) {
                            ensureRooted();
                        }
                    }
                }
                if (this.stdout.ready()) {
                    AssertUtils.debugLog("input reader already has something");
                    while (this.stdout.ready()) {
                        if (this.stdout.read() == -1) {
                            ensureRooted();
                        }
                    }
                }
                writeCommand(command);
                // stderr is read on its own thread while stdout is read here, so neither pipe
                // fills up and stalls su. Both markers were written, so each read stops at its own.
                FutureTask<ArrayList<String>> errorReader = new FutureTask<>(new Callable<ArrayList<String>>() {
                    @Override
                    public ArrayList<String> call() throws IOException {
                        return readErrorLines();
                    }
                });
                new Thread(errorReader).start();
                ArrayList<String> outputLines = readOutputLines();
                // get blocks until stderr reaches its marker; an IOException thrown on the helper
                // thread arrives wrapped in ExecutionException.
                ArrayList<String> errorLines = errorReader.get();
                if (errorLines.size() > 0) {
                    String firstLine = errorLines.get(0);
                    if (!"".equals(firstLine) && firstLine != null && !containsPlus(firstLine)) {
                        return null;
                    }
                }
                return outputLines;
            } catch (IOException | InterruptedException | ExecutionException e) {
                // Any read or write failure closes the streams, so the next execute starts a new
                // su process.
                close();
                return null;
            }
        }
    }

    /**
     * A '+' anywhere in the line counts, the same as a plain contains check.
     */
    private static boolean containsPlus(String str) {
        return Pattern.compile("[+]").matcher(str).find();
    }

    public static class RootUnavailableException extends Exception {
    }

    /**
     * The method modifier and the block both lock the RootShellUtils class monitor, which is
     * reentrant, so the two nest without blocking.
     */
    public static synchronized ArrayList<String> runCommand(String str, long j) {
        synchronized (RootShellUtils.class) {
            try {
                return getShell().execute(str);
            } catch (RootUnavailableException unused) {
                return null;
            }
        }
    }

    /**
     * Not synchronized itself; runCommand calls it while holding the class lock, so creation
     * through that path happens once.
     */
    public static RootShell getShell() {
        if (shell == null) {
            shell = new RootShell();
        }
        return shell;
    }

    /**
     * Only checks that a file named su exists in one of SU_PATHS and does not start it, so true
     * does not mean root will be granted.
     */
    public static boolean hasSuBinary() {
        for (String suPath : SU_PATHS) {
            if (new File(suPath + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
