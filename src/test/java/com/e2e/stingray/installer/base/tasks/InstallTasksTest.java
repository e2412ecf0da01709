/*
 * Before every test, builds an installer archive and points the static Settings.targetDir and
 * Settings.archive at it, so the tasks under test read templates, a JRE and a service payload from
 * that zip and write into a fresh install folder. The archive joins the compiled scripts under
 * target/classes/scripts with small hand-made entries: a shell script as jsvc, two placeholder
 * templates, a nested JRE zip and a nested service zip. The tests check template filling, JRE
 * unpacking, and a full micro-service install that is recorded in a JSON file and in the database
 * and registered as an init script.
 */
package com.e2e.stingray.installer.base.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.e2e.stingray.installer.base.DbJsonImport;
import com.e2e.stingray.installer.base.MongoStandIn;
import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.model.DbConnectionData;
import com.e2e.stingray.installer.base.util.DbUtils;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.Pair;
import com.e2e.stingray.installer.base.util.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bson.Document;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallTasksTest {
    private static final String ALIAS = "stingtest-sample";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    /** The caller's micro-service task. */
    static class SampleTask extends MicroServiceBaseInstallTask {
        /**
         * The connection given by the test; createInstalledService passes it on, so the install
         * record goes to the database the test later queries.
         */
        private final DbConnectionData db;

        SampleTask(DbConnectionData db) {
            super("sample-service", "sample", "Sample service", ALIAS, "com.example.Sample", true, false);
            this.db = db;
        }

        @Override
        protected void createInstalledService() throws IOException, InterruptedException {
            createInstalledServiceInfo(Settings.getRootFile(DbJsonImport.DIRNAME), db, getPropertiesFile(),
                    isSelected(), true, getServiceAlias(), isMonitored);
        }
    }

    /** The installer archive: this library's templates plus the caller's payload. */
    @Before
    public void buildArchive() throws Exception {
        // Settings.targetDir is static, so each test points it at its own new folder before any
        // task runs.
        root = tmp.newFolder("install");
        Settings.targetDir = root;
        File jar = tmp.newFile("installer.jar");
        // The try closes the zip, which writes its central directory, before Settings.archive
        // points at it.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar.toPath()));
             Stream<Path> scripts = Files.walk(Paths.get("target/classes/scripts"))) {
            // Casting the stream to an Iterable lets the loop body throw the IOException of
            // readAllBytes, which a forEach lambda could not.
            for (Path script : (Iterable<Path>) scripts.filter(Files::isRegularFile)::iterator) {
                // Files.walk throws if target/classes/scripts is missing, so these tests need the
                // module's resources built first.
                put(zip, "scripts/" + Paths.get("target/classes/scripts").relativize(script), Files.readAllBytes(script));
            }
            put(zip, "scripts/unix/jsvc", "#!/bin/sh\n".getBytes());
            put(zip, "conf/sample.conf", "{prefix}|{install_path}|{java_home}|{mongo_size}|{server_size}|{extra}".getBytes());
            put(zip, "conf/mongod.conf", "{dbpath}|{dblog}|{port}|{mongo_dir}".getBytes());
            // Each nested zip has one entry, which shows where extraction lands: jre/bin/java and
            // sample/lib/app.jar below the install root.
            put(zip, JreInstallTask.JRE_LINUX, zipOf("jre/bin/java", "#!/bin/sh\n"));
            put(zip, "sample-service.zip", zipOf("sample/lib/app.jar", "jar"));
        }
        Settings.archive = jar.getPath();
    }

    /**
     * No closeEntry is needed: putNextEntry closes the previous entry and closing the stream
     * closes the last one.
     */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
    }

    private static byte[] zipOf(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the zip's central directory; without it the
        // bytes would not be a readable zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, name, content.getBytes());
        }
        return bytes.toByteArray();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void templatesGetPlaceholdersAndExtraPairs() throws Exception {
        File conf = new File(root, "conf/sample.conf");
        // Trace: {prefix} becomes sting, {install_path} the canonical root, {java_home} that root
        // plus /jre, the two size placeholders 3.5 and 8192, and {extra} the pair passed here,
        // more.
        Settings.extractConf("conf/sample.conf", conf, false, new Pair<>("{extra}", "more"));
        String path = root.getCanonicalPath();
        assertEquals("sting|" + path + "|" + path + "/jre|3.5|8192|more", read(conf).trim());

        File mongod = new File(root, "mongodb/mongod.conf");
        // Trace: {dbpath} and {port} take the arguments, {dblog} becomes /data/db/log/mongod.log
        // and {mongo_dir} becomes mongodb.
        OsTools.extractServerConf("conf/mongod.conf", mongod, false, "/data/db", "27017");
        assertEquals("/data/db|/data/db/log/mongod.log|27017|mongodb", read(mongod).trim());
    }

    @Test
    public void jreIsUnpackedWithExecutableBinaries() throws Exception {
        new JreInstallTask().run();
        assertTrue(new File(root, "jre/bin/java").canExecute());
        assertFalse(new File(root, JreInstallTask.JRE_LINUX).exists());
    }

    @Test
    public void microServiceIsUnpackedRecordedAndRegistered() throws Exception {
        File log = new File(tmp.getRoot(), "registrations.log");
        // Each recorder appends its own name and its arguments to registrations.log, so the order
        // of the registration calls can be checked.
        for (String tool : Arrays.asList("update-rc.d", "chkconfig")) {
            File recorder = new File(tmp.getRoot(), tool);
            Files.write(recorder.toPath(), ("#!/bin/sh\necho \"" + tool + " $*\" >> " + log + "\n").getBytes());
            FileUtil.setExecutable(recorder);
        }
        System.setProperty("UpdateRcPath", new File(tmp.getRoot(), "update-rc.d").getPath());
        System.setProperty("ChkconfigPath", new File(tmp.getRoot(), "chkconfig").getPath());
        // The init script goes to the real LinuxTools.SERVICE_HOME, outside the temporary folder,
        // so the finally block removes it even when an assertion fails.
        File initScript = new File(LinuxTools.SERVICE_HOME, ALIAS);
        try (MongoStandIn mongo = new MongoStandIn()) {
            OsTools.writeConfigFile(Settings.getServerPropertiesFile(), mongo.host(), "sting",
                    MongoStandIn.USER, MongoStandIn.PASSWORD, "/data", "10", false);
            SampleTask task = new SampleTask(mongo.db("sting"));
            task.setSelected(true);
            task.run();

            File service = new File(root, "sample");
            assertTrue(new File(service, "lib/app.jar").exists());
            assertTrue(new File(service, "bin/jsvc").canExecute());
            String start = read(new File(service, "bin/start.sh"));
            assertTrue(start, start.contains(service.getCanonicalPath()) && start.contains("-Xmx1024m")
                    && start.contains("com.example.Sample") && start.contains(ALIAS + ".pid"));
            assertTrue(new File(service, "bin/stop.sh").canExecute());
            assertTrue(new File(service, "config/logback.groovy").exists());
            String id = Settings.getProperties(new File(service, "config/server.properties")).getProperty(OsTools.ID);
            assertTrue(read(new File(root, "db/installedServices/" + ALIAS + ".json")).contains(id));
            Document record = DbUtils.findInCollection(mongo.db("sting"), "installedServices", new Document("_id", id));
            assertNotNull(record);
            assertEquals(ALIAS, record.getString("name"));

            // Everything above runs for any user; the init-script checks run only as admin, and
            // otherwise the test is reported as skipped.
            assumeTrue(SystemUtil.isUserAdmin());
            assertEquals("rwxrwxr--", PosixFilePermissions.toString(Files.getPosixFilePermissions(initScript.toPath())));
            assertTrue(read(initScript).contains("Provides:          " + ALIAS));
            // Expected order: the tools first drop any existing registration of the alias, then
            // add it again, with update-rc.d before chkconfig.
            assertEquals(Arrays.asList("update-rc.d " + ALIAS + " remove", "chkconfig " + ALIAS + " off",
                    "chkconfig " + ALIAS + " --del", "update-rc.d " + ALIAS + " defaults", "chkconfig " + ALIAS + " on"),
                    Files.readAllLines(log.toPath()));
        } finally {
            FileUtil.delete(initScript);
        }
    }
}
