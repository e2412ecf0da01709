package com.e2e.stingray.installer.base.util;

import com.e2e.stingray.installer.base.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The class is an interface to execute and manage tasks on the platform, by installer's utilities.
 */
public class RunUtil {

    /**
     * Only an argument equal to one of these is masked in logs; substrings are not. The set can
     * grow at runtime.
     */
    private static final Set<String> SENSITIVE_PARAMETERS = new HashSet<>(Collections.singletonList("stingcert"));

    /**
     * All pauses are in milliseconds and overridable through the "quickPause", "medPause" and
     * "longPause" system properties.
     */
    public static final int QUICK_PAUSE = Integer.getInteger("quickPause", 300);

    public static final int MED_PAUSE = Integer.getInteger("medPause", 3000);

    public static final int LONG_PAUSE = Integer.getInteger("longPause", 7000);

    /**
     * This will run the command synchronously and return the output as a string value
     *
     * @param ignoreErrors ignore non-zero return code from process
     * @param directory process executes in given directory (optional)
     * @param command command and args
     * @return process output
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws InterruptedException on thread interruption
     */
    public static String run(boolean ignoreErrors, File directory, String... command) throws IOException, InterruptedException {
        return run(ignoreErrors, null, directory, command);
    }

    /**
     * This will run the command synchronously and return the output as a string value
     *
     * @param ignoreErrors ignore non-zero return code from process
     * @param skipError a string to ignore in the process's output (return a 0 code upon this)
     * @param directory process executes in given directory (optional)
     * @param command command and args
     * @return process output
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws InterruptedException on thread interruption
     */
    public static String run(boolean ignoreErrors, String skipError, File directory, String... command) throws IOException, InterruptedException {
        StringBuilder buff = new StringBuilder();
        runInternal(ignoreErrors, skipError, buff, directory, command);
        return buff.toString();
    }

    /**
     * This will run the command synchronously and return the output as a string value
     *
     * @param ignoreErrors ignore non-zero return code from process
     * @param skipError a string to ignore in the process's output (return a 0 code upon this)
     * @param directory process executes in given directory (optional)
     * @param command command and args
     * @return process output
     * @throws InterruptedException on thread interruption
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static String runProcess(boolean ignoreErrors, String skipError, File directory, String... command) throws InterruptedException, IOException {
        Logger.debug("> Running process '" + getSanitizedCommand(command) + "'");
        return run(ignoreErrors, skipError, directory, command);
    }

    /**
     * This will run the command synchronously and return the output as a string value
     *
     * @param ignoreErrors ignore non-zero return code from process
     * @param directory process executes in given directory (optional)
     * @param command command and args
     * @return process output
     * @throws InterruptedException on thread interruption
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static String runProcess(boolean ignoreErrors, File directory, String... command) throws InterruptedException, IOException {
        Logger.debug("> Running process '" + getSanitizedCommand(command) + "'");
        return run(ignoreErrors, directory, command);
    }

    /**
     * This will start the command in the background and return the started process
     *
     * @param command command and args
     * @return process
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static Process runBackgroundProcess(String... command) throws IOException {
        ProcessBuilder process = new ProcessBuilder(command);
        Logger.debug("> Running background process '" + getSanitizedCommand(command) + "'");
        return process.start();
    }

    /**
     * This will run the command synchronously without reading its std and err output
     *
     * @param command command and args
     * @return process return code
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws InterruptedException on thread interruption
     */
    public static int runIgnoreOutput(String... command) throws InterruptedException, IOException {
        Logger.debug("> Running process '" + getSanitizedCommand(command) + "'");
        // No output buffer, so no reader threads are started and the output goes to the null
        // device. Non-zero codes are returned rather than asserted.
        return runInternal(true, null, null, command);
    }

    public static String getSanitizedCommand(String... command) {
        List<String> args = new ArrayList<>();
        for (String cmd : command) {
            args.add(!SENSITIVE_PARAMETERS.contains(cmd) ? cmd : "*****");
        }
        return StringUtil.join(" ", args);
    }

    /**
     * This will run the command quietly and return the output as a string value, ignoring errors.
     *
     * @param command command and args
     * @return process output
     * @throws InterruptedException on thread interruption
     */
    public static String runQuietly(String... command) throws InterruptedException {
        Logger.debug("> Running process '" + getSanitizedCommand(command) + "'");
        try {
            // Only IOException is swallowed, giving "". A non-zero exit is tolerated.
            return run(true, null, command);
        } catch (IOException e) {
            Logger.debug("Quietly ignoring exception with message " + e.getMessage());
        }
        return "";
    }

    public static String runProcess(File directory, String... command) throws InterruptedException, IOException {
        return runProcess(false, directory, command);
    }

    public static String runProcess(String... command) throws IOException, InterruptedException {
        return runProcess(null, command);
    }

    private static int runInternal(boolean ignoreErrors, StringBuilder processOutput, File directory, String... command) throws IOException, InterruptedException {
        return runInternal(ignoreErrors, null, processOutput, directory, command);
    }

    private static int runInternal(final boolean ignoreErrors, final String skipError, final StringBuilder processOutput, final File directory,
        final String... command)
        throws IOException, InterruptedException {

        // Checked only when Java assertions are enabled.
        assert directory == null || directory.isDirectory();
        // stderr is merged into stdout, so the error-stream reader ends immediately.
        final ProcessBuilder pb = new ProcessBuilder(command).directory(directory).redirectErrorStream(true);
        if (processOutput == null) {
            // Output nobody reads is discarded, so the child never blocks on a full pipe.
            pb.redirectOutput(ProcessBuilder.Redirect.to(new File(SystemUtil.isWin() ? "NUL" : "/dev/null")));
        }
        Process process = pb.start();
        boolean readStdout = processOutput != null;
        int rcode = -1;

        try {
            if (readStdout) {
                // command must be non-empty, since its first element names the threads.
                new Thread(getStreamReader(processOutput, process.getInputStream()), command[0] + "::IsReader").start();
                new Thread(getStreamReader(processOutput, process.getErrorStream()), command[0] + "::EsReader").start();
            }

            rcode = process.waitFor();
            if (readStdout) {
                // Reader threads are not joined, and this pause only gives them time to drain.
                Thread.sleep(RunUtil.QUICK_PAUSE); // Sleep so output buffer can complete
            }
        } finally {
            // Runs even if waitFor is interrupted, so the child is never left running.
            process.destroy();
            String output = readStdout ? processOutput.toString().trim() : "";
            // Finding skipError forces 0, even over a real failure code or the initial -1.
            if (skipError != null && output.contains(skipError)) {
                Logger.debug("skip error: " + skipError);
                rcode = 0;
            }

            Logger.debug("Process " + command[0] + " completed with return code:" + rcode +
                (!output.isEmpty() ? (", output: " + System.lineSeparator() + ">>>" + System.lineSeparator() + output +
                    (!output.endsWith(System.lineSeparator()) ? System.lineSeparator() : "") + "<<<" + System.lineSeparator()) : ""));
        }

        // Assert result regardless. Catch up the details in the caller not here
        Assert.isTrue(ignoreErrors || rcode == 0, getSanitizedCommand(command) + " failed, return code:" + rcode);
        return rcode;
    }

    private static Runnable getStreamReader(final StringBuilder processOutput, final InputStream inputStream) {
        return new Runnable() { // Stream reader to read the process std and err
                @Override
                public void run() {
                    // Decodes with the platform default charset, while files here are read as
                    // UTF-8.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Both readers append to the same buffer, so lines interleave in
                            // arrival order.
                            processOutput.append(line).append(System.lineSeparator());
                        }
                    } catch (Throwable e) {
                        Logger.debug("Exception while reading stream", e);
                    }
                }
            };
    }

    public static boolean isAlive(Process process) {
        try {
            // exitValue throws while the process is still running.
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    public static void addSensitiveParam(String param) {
        // Masks this value in every later command log across the program.
        SENSITIVE_PARAMETERS.add(param);
    }

}
