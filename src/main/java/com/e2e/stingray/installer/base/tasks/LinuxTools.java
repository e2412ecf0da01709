/*
 * Registers init.d services and opens iptables ports on Linux by running system commands through
 * RunUtil. Service changes invoke both the Debian and the Fedora tool, one after the other.
 * createMicroService ties these together. It removes any earlier registration, writes the init
 * script from a template filled with the task's variables, and then registers that script.
 */
package com.e2e.stingray.installer.base.tasks;

import com.e2e.stingray.installer.base.Logger;
import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.util.DbUtils;
import com.e2e.stingray.installer.base.util.RunUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

public class LinuxTools {
    public static final File SERVICE_HOME = new File("/etc/init.d");
    public static final File DAEMON_HOME = new File("/etc/systemd/system");
    /**
     * Both command names can be replaced through the UpdateRcPath and ChkconfigPath system
     * properties.
     */
    public static final String DEBIAN_SERVICE_INSTALLER = System.getProperty("UpdateRcPath", "update-rc.d");
    public static final String FEDORA_SERVICE_INSTALLER = System.getProperty("ChkconfigPath", "chkconfig");

    public static void createService(String serviceName) throws InterruptedException {
        // Debian systems
        RunUtil.runQuietly(DEBIAN_SERVICE_INSTALLER, serviceName, "defaults");

        // Fedora systems
        RunUtil.runQuietly(FEDORA_SERVICE_INSTALLER, serviceName, "on");
    }

    public static void deleteService(String serviceName) throws InterruptedException {
        // Debian systems
        RunUtil.runQuietly(DEBIAN_SERVICE_INSTALLER, serviceName, "remove");

        // Fedora systems
        RunUtil.runQuietly(FEDORA_SERVICE_INSTALLER, serviceName, "off");
        // After turning the service off, this second chkconfig call removes it from chkconfig's
        // management.
        RunUtil.runQuietly(FEDORA_SERVICE_INSTALLER, serviceName, "--del");

    }

    public static void createDaemon(String serviceName) throws InterruptedException {
        // systemctl daemon-reload rereads systemd unit files, so units placed in DAEMON_HOME take
        // effect.
        RunUtil.runQuietly("systemctl", "daemon-reload");
    }

    public static void restoreSeLinuxContext() throws InterruptedException {
        // restorecon resets the SELinux security context of the init script written to
        // /etc/init.d/stingtomcat.
        RunUtil.runQuietly("restorecon", SERVICE_HOME + "/stingtomcat");

    }

    public static void createMicroService(MicroServiceBaseInstallTask microService) throws IOException, InterruptedException {
        // Remove any existing service before deploying
        deleteService(microService.getServiceAlias());

        // now (re)deploy to the service location
        Logger.debug("Installing " + microService.getServiceDesc() + " as a Service");
        // EnumSet.range follows the enum order OWNER_READ through OTHERS_READ, giving rwxrwxr--
        // (774) on the written script.
        Settings.extractConf(
                OsTools.getOsScript("micro-service-template.sh"),
                new File(SERVICE_HOME, microService.getServiceAlias()),
                EnumSet.range(PosixFilePermission.OWNER_READ, PosixFilePermission.OTHERS_READ),
                microService.getVars()
                );
        // Registration comes after the script is written, because update-rc.d and chkconfig work
        // from the script in /etc/init.d.
        createService(microService.getServiceAlias());
    }

    public static void openMongoIptablesFirewall() throws InterruptedException {
        openIptablesFirewall(DbUtils.DEFAULT_PORT);
    }

    public static void openMqIptablesFirewall() throws InterruptedException {
        openIptablesFirewall("61616");
    }

    private static void openIptablesFirewall(String port) throws InterruptedException {
        try {
            // Inserted at position 1 of INPUT so it is matched before existing rules; it accepts
            // new and established inbound TCP to the port.
            RunUtil.run(false, null, "iptables", "-I", "INPUT", "1",
                    "-p", "tcp",
                    "--destination-port", port,
                    "-m", "state", "--state", "NEW,ESTABLISHED",
                    "-j", "ACCEPT"
            );

            // Allows outbound replies from the port, limited to established connections.
            RunUtil.run(false, null, "iptables", "-I", "OUTPUT", "1",
                    "-p", "tcp",
                    "--source-port", port,
                    "-m", "state", "--state", "ESTABLISHED",
                    "-j", "ACCEPT"
            );
        } catch (IOException e) {
            // An IOException from iptables is only printed, so the caller continues; an
            // InterruptedException still propagates.
            System.out.println("Errors setting IP Tables:");
            System.out.println(e.getMessage());
        }
    }

}
