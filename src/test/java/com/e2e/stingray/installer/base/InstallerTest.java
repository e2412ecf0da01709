/*
 * Tests the Installer start-up steps: global flag handling in processArgs, target folder setup and
 * upgrade detection in init, the permissions check and the installer archive check. The last two
 * run small installer mains in child JVMs through MongoStandIn.java, since the failures under test
 * end the process with an exit code. The others call the static methods directly and read the
 * results from the shared static Settings and Installer fields.
 */
package com.e2e.stingray.installer.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.e2e.stingray.installer.base.util.MessageProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerTest {
    private static final String BUNDLE = "com.e2e.stingray.installer.installerBundle";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The caller's part: an installer that takes -t and accepts no non-admin user. */
    public static class CliInstaller extends CommandLineInstallerBase {
        public CliInstaller() {
            super(new MessageProvider(BUNDLE), Collections.<String>emptyList());
        }

        @Override
        protected boolean parseCommandLine(List<String> args) {
            // Ignores every argument but -t, so parsing never fails.
            for (AtomicInteger i = new AtomicInteger(); i.get() < args.size(); i.incrementAndGet()) {
                if ("-t".equals(args.get(i.get()))) {
                    targetFolder = Installer.getParamValue(args, i);
                }
            }
            return true;
        }

        @Override
        protected boolean isUserValid() {
            return false;
        }

        @Override
        protected void install() {
        }

        public static void main(String[] args) throws Exception {
            // Exits 0 when init succeeds and 1 otherwise, which the child-JVM tests read as the
            // exit code.
            System.exit(new CliInstaller().init(Installer.processArgs(args)) ? 0 : 1);
        }
    }

    /** System preferences that can't be written, as for a user who is not an administrator. */
    public static class ReadOnlyPreferences implements PreferencesFactory {
        @Override
        public Preferences systemRoot() {
            // Thrown when the system preferences root is requested, which is how this test makes
            // the installer look unprivileged.
            throw new SecurityException("no write access to system preferences");
        }

        @Override
        public Preferences userRoot() {
            throw new SecurityException("not used");
        }
    }

    /** The caller's part of the archive check. */
    public static class ArchiveInstaller extends Installer {
        public ArchiveInstaller() {
            super(BUNDLE);
        }

        @Override
        public void addInstallTasks() {
        }

        public static void main(String[] args) {
            // CLI mode, so errors go to the console, where the parent test can read them.
            Installer.isCli = true;
            new ArchiveInstaller().init();
            // Printed after init returns; the test looks for it to confirm which archive was
            // taken.
            System.out.println("archive " + Settings.archive);
        }
    }

    @Test
    public void processArgsAppliesAndRemovesTheGlobalFlags() {
        // -d, -oldpw and -p=ab are consumed while -t and /opt pass through in order, even though
        // -d sat between them.
        List<String> rest = Installer.processArgs(new String[] {"-t", "-d", "/opt", "-oldpw", "-p=ab"});
        // Set back to false right after processArgs so the static flag is the same for later
        // tests.
        Logger.DEBUG = false;
        assertEquals(Arrays.asList("-t", "/opt"), rest);
        assertEquals("ab", Installer.SERVICE_PREFIX);
        assertTrue(DbJsonImport.isUseOldPw());
        assertEquals("stingray", DbJsonImport.getDefaultPw());
        // An empty -prefix= is still a flag: it is removed and sets the prefix to the empty
        // string.
        assertTrue(Installer.processArgs(new String[] {"-prefix="}).isEmpty());
        assertEquals("", Installer.SERVICE_PREFIX);
    }

    @Test
    public void initSetsUpFreshAndUpgradeFoldersAndRefusesAnIncompatibleOne() throws Exception {
        CliInstaller installer = new CliInstaller();
        File fresh = tmp.newFolder("fresh");
        // The company folder e2e/stingray is appended under the given folder, and the database
        // goes into mongodb inside it.
        assertTrue(installer.init(Installer.processArgs(new String[] {"-t", fresh.getPath()})));
        assertEquals(new File(fresh, "e2e/stingray").getCanonicalPath(), Settings.targetDir.getCanonicalPath());
        assertFalse(Settings.getInstance().isUpgrade());
        assertEquals(new File(fresh, "e2e/stingray/mongodb").getCanonicalPath(), Settings.getDbLocation());

        // A services.xml already in e2e/stingray marks the folder as an upgrade.
        File upgrade = tmp.newFolder("upgrade", "e2e", "stingray");
        assertTrue(new File(upgrade, "services.xml").createNewFile());
        assertTrue(installer.init(Arrays.asList("-t", upgrade.getPath())));
        assertTrue(Settings.getInstance().isUpgrade());

        File other = tmp.newFolder("other", "e2e", "stingray");
        assertTrue(new File(other, "cartridge").mkdir());
        try {
            // Passes the folder above e2e, so init appends e2e/stingray and finds the cartridge
            // folder there.
            installer.init(Arrays.asList("-t", other.getParentFile().getParent()));
            throw new AssertionError("an incompatible install was accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("incompatible"));
        }
    }

    @Test
    public void setDirectoryAppendsTheCompanyFolderUnlessPresent() {
        Settings.messageProvider = new MessageProvider(BUNDLE);
        // The company folder is added to a plain path, left off when the path already ends in it
        // (trailing slash included), and also left off for /srv/apache-tomcat.
        Settings.getInstance().setDirectory("/opt");
        assertEquals(new File("/opt/e2e/stingray"), Settings.targetDir);
        Settings.getInstance().setDirectory("/srv/e2e/stingray/");
        assertEquals(new File("/srv/e2e/stingray"), Settings.targetDir);
        Settings.getInstance().setDirectory("/srv/apache-tomcat");
        assertEquals(new File("/srv/apache-tomcat"), Settings.targetDir);
    }

    @Test
    public void aUserWithoutPermissionsIsToldOnStandardError() throws Exception {
        // The factory property makes Preferences use ReadOnlyPreferences in the child JVM; error
        // output is merged into run[1].
        String[] run = MongoStandIn.java("-Djava.util.prefs.PreferencesFactory=" + ReadOnlyPreferences.class.getName(),
                CliInstaller.class.getName(), "-t", tmp.getRoot().getPath());
        assertEquals("1", run[0]);
        assertTrue(run[1], run[1].contains("The installer does not have the permissions it needs: run it as root."));
    }

    @Test
    public void initChecksTheInstallerArchive() throws Exception {
        File jar = tmp.newFile("installer.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar.toPath()))) {
            zip.putNextEntry(new ZipEntry("scripts/a.txt"));
            zip.write("a".getBytes());
        }
        // home_jar names the archive that init checks; a one-entry zip is accepted and reported.
        String[] run = MongoStandIn.java("-Dhome_jar=" + jar, ArchiveInstaller.class.getName());
        assertEquals(run[1], "0", run[0]);
        assertTrue(run[1].contains("archive " + jar));

        run = MongoStandIn.java("-Dhome_jar=" + new File(tmp.getRoot(), "missing.jar"), ArchiveInstaller.class.getName());
        assertEquals("1", run[0]);
        assertTrue(run[1].contains("missing.jar not found"));

        File corrupt = tmp.newFile("corrupt.jar");
        // The first 20 bytes of a valid zip give a cut-off archive.
        Files.write(corrupt.toPath(), Arrays.copyOf(Files.readAllBytes(jar.toPath()), 20));
        run = MongoStandIn.java("-Dhome_jar=" + corrupt, ArchiveInstaller.class.getName());
        assertNotEquals("0", run[0]);
        assertTrue(run[1].contains("incomplete or corrupt"));
    }
}
