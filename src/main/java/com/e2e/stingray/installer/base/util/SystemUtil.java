package com.e2e.stingray.installer.base.util;

import com.e2e.stingray.installer.base.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.util.Locale;
import java.util.prefs.Preferences;

public class SystemUtil {

    public final static int SOCKET_NOT_CHANGED = -1;
    public final static int SOCKET_AVAILABLE = 0;
    public final static int SOCKET_IN_USE = 1;
    public final static int SOCKET_OUT_OF_RANGE = 2;

    /**
     * The address whose route picks the outbound interface in getHostIp, overridable through the
     * "hostIpProbeAddress" system property.
     */
    public static final String HOST_IP_PROBE_ADDRESS = System.getProperty("hostIpProbeAddress", "8.8.8.8");

    /**
     * Query the operating system to determine if this installer is being run on
     * a windows system or not.
     *
     * @return true if operating system is Windows.
     */
    public static boolean isWin() {
        String os = System.getProperty("os.name");
        // A substring match, so any "os.name" containing "Windows" followed by a release name
        // still counts as Windows.
        return os.toLowerCase(Locale.getDefault()).contains("windows");
    }

    /**
     * Query the operating system to determine if this installer is being run on
     * a Linux or Solaris system or not.
     *
     * @return true if operating system is Linux or Solaris.
     */
    public static boolean isNix() {
        String os = System.getProperty("os.name");
        return os.toLowerCase(Locale.getDefault()).contains("linux") || os.toLowerCase(Locale.getDefault()).contains("solaris");
    }

    /**
     * Query the operating system to determine if this installer is being run on
     * a Mac OS X or not.
     *
     * @return true if operating system is a macOS variant.
     */
    public static boolean isMac() {
        String os = System.getProperty("os.name");
        return os.toLowerCase(Locale.getDefault()).contains("mac os x");
    }

    /**
     * Check to see if the Port is Available.
     *
     * @param port the given port number that we are to attempt to connect to
     * @return true if port is available
     */
    public static boolean isPortAvailable(int port) {
        return SOCKET_AVAILABLE == validatePort(port);
    }

    /**
     * Method to validate the port availability
     *
     * @param port port to validate
     * @return port validation status (SOCKET_AVAILABLE, SOCKET_IN_USE or SOCKET_OUT_OF_RANGE)
     */
    public static int validatePort(int port) {
        try {
            // A successful connect means something is listening, so the port is in use. Any I/O
            // failure, including a refused connection, is reported as available.
            Socket socket = new Socket("localhost", port);
            socket.close();
            return SOCKET_IN_USE;
        } catch (IOException ignored) {
            return SOCKET_AVAILABLE;
        } catch (IllegalArgumentException ignored) {
            // Socket rejects ports outside 0 to 65535 with this exception.
            return SOCKET_OUT_OF_RANGE;
        }
    }

    /**
     * Cached result of the admin check; null means it has not run yet in this JVM.
     */
    private static Boolean isUserAdmin;

    //Only perform this once per JVM instance
    public static synchronized boolean isUserAdmin() {
        if (isUserAdmin == null) {
            Logger.debug("Checking if user is Admin");

            Exception ex = null;
            // Standard error is swapped for a sink while the preferences are written, so that any
            // output the write produces on standard error is discarded. The original stream is
            // restored in the finally block.
            PrintStream systemErr = System.err;
            synchronized (System.err) {
                System.setErr(new PrintStream(new OutputStream() {
                    @Override
                    public void write(int i) {
                        //no-op, consume the output
                    }
                }));
                try {
                    // Writing, removing and flushing a key under the system preferences root needs
                    // elevated rights, so getting through with no exception is taken as being an
                    // admin.
                    Preferences prefs = Preferences.systemRoot();
                    prefs.put("PulseNETTest", "test");
                    prefs.remove("PulseNETTest");
                    prefs.flush();
                } catch (Exception e) {
                    ex = e;
                } finally {
                    System.setErr(systemErr);
                }

                isUserAdmin = (ex == null);
            }
            Logger.debug(isUserAdmin ?
                    "User is an Admin" :
                    "User is not an Admin, validated via permission error : " + ex.getMessage());
        }
        return isUserAdmin;
    }

    /**
     * Always false on non-*NIX systems.
     *
     * @return true if running as root on Linux or Solaris.
     */
    public static boolean isRootUser() {
        // Relies on the "user.name" property only.
        return isNix() && "root".equals(System.getProperty("user.name"));
    }

    /**
     * Check if the install record is owned by root.
     *
     * @return true if the install record is owned by root, if it cannot be checked, or on windows always true.
     */
    public static boolean isInstalledAsRoot() {
        // Windows, a missing "stingray.home" property and an unreadable install record all count
        // as installed as root.
        if (isWin()) {
            return true;
        }

        final String home = System.getProperty("stingray.home");
        if (home == null) {
            Logger.debug("Unable to determine install directory");
            return true;
        }

        final Path path = Paths.get(home + "/InstallRecord.txt");
        UserPrincipal owner = null;

        try {
            owner = Files.getOwner(path);
        } catch (IOException e) {
            Logger.debug("Unable to find InstallRecord.txt");
            return true;
        }

        return "root".equals(owner.getName());
    }

    /**
     * Return the system's hostname, maybe.
     */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            try {
                // Strips all whitespace, including the trailing newline from the command output.
                return RunUtil.runProcess("hostname").replaceAll("\\s", "");
            } catch (IOException | InterruptedException e2) {
                if(e2 instanceof InterruptedException){
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
            }
            // Reached only when both the lookup and the hostname command have failed.
            throw new RuntimeException("Couldn't determine hostname", e);
        }
    }

    /**
     * Return the IPv4 address of the outbound interface, maybe.
     */
    public static String getHostIp() {
        final String ip;

        try (final DatagramSocket socket = new DatagramSocket()) {
            // Connecting a UDP socket sends no datagram. It only picks the local interface the
            // system would route through to reach that address.
            socket.connect(InetAddress.getByName(HOST_IP_PROBE_ADDRESS), 10002);
            ip = socket.getLocalAddress().getHostAddress();
        } catch (Exception ignored) {
            // On any failure this returns a hostname, not an IP address.
            return getHostname();
        }
        return ip;
    }
}
