/*
 * Unpacks the JRE archive for the current OS into the install root and marks the files in its bin
 * directory executable, as an installer task. The task is always selected and is not run in
 * upgrade mode.
 */
package com.e2e.stingray.installer.base.tasks;

import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.JarUtil;
import com.e2e.stingray.installer.base.util.SystemUtil;

import java.io.File;
import java.io.IOException;

public class JreInstallTask extends BaseInstallTask {

    public static final String JRE_WINDOWS = "jre-win.zip";
    public static final String JRE_LINUX = "jre-linux.zip";
    public static final String JRE_MAC = "jre-mac.zip";

    public JreInstallTask() {
        super("jre-install");
    }

    @Override
    protected void doIt() throws Exception {
        // Windows is tested first, then Mac, and any other OS gets the Linux archive.
        String jreName = SystemUtil.isWin() ? JRE_WINDOWS : SystemUtil.isMac() ? JRE_MAC : JRE_LINUX;
        JarUtil.extract(jreName);
        JarUtil.unzip(jreName, false);
        FileUtil.setExecutable(Settings.getRootFile("jre", "bin"));
    }

    public static String getJavaHome() throws IOException {
        return Settings.getRootPath("jre");
    }

    public static File getJvmFile() throws IOException {
        // Always resolves jre/bin/server/jvm.dll under the Java home, whatever the OS.
        return FileUtil.file(getJavaHome(), "bin", "server", "jvm.dll");
    }

    @Override
    public boolean runInUpgradeMode() {
        return false;
    }

    @Override
    public final boolean isSelected() {
        // Final and fixed at true, so setSelected has no effect on this task's selection.
        return true;
    }
}
