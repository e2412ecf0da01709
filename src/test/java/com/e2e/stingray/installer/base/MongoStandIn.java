/*
 * Starts the mongod program under stubs/mongodb/bin on a free local port for a test and stops it
 * on close. It also runs any class's main in a child JVM and captures its exit code and output.
 * host() and db() give the address and connection data of the started server.
 */
package com.e2e.stingray.installer.base;

import com.e2e.stingray.installer.base.model.DbConnectionData;
import com.e2e.stingray.installer.base.tasks.OsTools;
import com.e2e.stingray.installer.base.util.FileUtil;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the MongoDB stand-in of stubs/ for a test, and runs the programs as child JVMs.
 */
public class MongoStandIn implements AutoCloseable {
    public static final File BIN = new File("stubs/mongodb/bin");
    public static final String USER = "installer";
    public static final String PASSWORD = "s3cret";

    public final int port;
    public final String ip;
    public final Process process;

    public MongoStandIn(String... options) throws Exception {
        // A new free port each time gives each test its own server and its own output file.
        port = freePort();
        int bind = Arrays.asList(options).indexOf("--bind_ip");
        ip = bind < 0 ? "127.0.0.1" : options[bind + 1];
        process = start(port, options);
        // Waits at most 30 seconds, polling every 100 ms, until OsTools.ping answers.
        long end = System.currentTimeMillis() + 30000;
        while (!OsTools.ping(ip, port) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    public static int freePort() throws Exception {
        // Binding port 0 makes the system choose an unused port, which is released when the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static Process start(int port, String... options) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(BIN, "mongod").getPath(),
                "--port", String.valueOf(port), "--user", USER + ":" + PASSWORD));
        cmd.addAll(Arrays.asList(options));
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File("target", "mongod-" + port + ".out")).start();
    }

    public String host() {
        return ip + ":" + port;
    }

    public DbConnectionData db(String database) {
        return new DbConnectionData(host(), database, USER, PASSWORD);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(30, TimeUnit.SECONDS);
    }

    /**
     * Runs a program's main in a child JVM (JVM options such as -Dname=value first); returns its
     * exit code and then its output.
     */
    public static String[] java(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                FileUtil.path(System.getProperty("java.home"), "bin", "java"),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so a full pipe cannot stall the child while
        // the parent waits.
        String out = FileUtil.readFileFully(p.getInputStream());
        return new String[] {String.valueOf(p.waitFor()), out};
    }
}
