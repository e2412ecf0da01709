/*
 * Base for command-line installers: init prints the product name, lets the subclass parse
 * arguments (which may set targetFolder), falls back to the default install directory, checks
 * permissions and leftover MongoDB sockets, and then fixes the target directory in Settings before
 * Installer.configureTargetDir runs. Subclasses supply the parsing, their own user check and
 * install, which is meant to follow an init that returned true.
 */
package com.e2e.stingray.installer.base;

import com.e2e.stingray.installer.base.util.MessageProvider;
import com.e2e.stingray.installer.base.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class CommandLineInstallerBase {
    /**
     * Message keys that printMessageAndUsage prints, one per line, after the given message.
     */
    private final List<String> usageOptions;

    protected MessageProvider messageProvider;
    protected String targetFolder;

    protected CommandLineInstallerBase(MessageProvider messageProvider, List<String> usageOptions) {
        setMessageProvider(messageProvider);
        this.usageOptions = usageOptions;
    }

    private void setMessageProvider(MessageProvider messageProvider) {
        this.messageProvider = messageProvider;
        // Settings keeps its own static copy, so messages produced there use the same provider as
        // this installer.
        Settings.messageProvider = messageProvider;
    }

    public boolean init(List<String> args) throws IOException {
        System.out.println(this.messageProvider.getMessage("cli.name"));
        if (!parseCommandLine(args)) return false;

        if (this.targetFolder == null) this.targetFolder = Settings.getDefaultInstallDir().getCanonicalPath();

        // On Unix-like systems the user must be root as well as admin or subclass-valid; on other
        // systems admin or isUserValid is enough.
        if ((SystemUtil.isUserAdmin() || isUserValid()) && !(SystemUtil.isNix() && !SystemUtil.isRootUser())) {
            String mongoSocket = validateNoMongoFiles();
            if (mongoSocket != null) {
                System.err.println(this.messageProvider.getMessageForKeys("installer.mongoSocketError", mongoSocket));
                return false;
            }

            setTargetDirectory(this.targetFolder);
            return true;

        } else {
            String msg = SystemUtil.isWin() ? "installer.invalidPermissions.win" : "installer.invalidPermissions.nix";
            System.err.println(this.messageProvider.getMessageForKeys("installer.invalidPermissions", msg));
            return false;
        }
    }

    public static String validateNoMongoFiles() {
        if (SystemUtil.isNix()) {
            File tmp = new File("/tmp");
            if (tmp.isDirectory()) {
                File[] files = tmp.listFiles();
                if (files != null) {
                    for (File file: files) {
                        // A file such as /tmp/mongodb-27017.sock that this user cannot write is
                        // returned so init can report it and stop; null means none was found or
                        // the system is not Unix-like.
                        if (file.getName().matches("mongodb-[0-9]*\\.sock") && !file.canWrite()) {
                            return file.getAbsolutePath();
                        }
                    }
                }
            }
        }
        return null;
    }

    protected abstract boolean parseCommandLine(List<String> args);

    protected abstract boolean isUserValid();

    protected abstract void install() throws Exception;

    protected void setTargetDirectory(String targetFolder) throws IOException {
        Settings.getInstance().setDirectory(targetFolder);
        Installer.configureTargetDir();
    }

    protected void printMessageAndUsage(String message) {
        System.out.println(message);
        for (final String cmd: usageOptions) {
            System.out.println(this.messageProvider.getMessage(cmd));
        }
    }
}
