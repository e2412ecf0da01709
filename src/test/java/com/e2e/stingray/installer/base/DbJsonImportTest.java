/*
 * Exercises DbJsonImport against a mongod started by MongoStandIn. It covers main run in a child
 * JVM, an import that backs up and then deletes its source files, and a failed import that must
 * leave the earlier backup alone. Each test seeds a db/ folder with a users collection split into
 * a defaults file and a main file, plus a settings collection.
 */
package com.e2e.stingray.installer.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.e2e.stingray.installer.base.model.DbConnectionData;
import com.e2e.stingray.installer.base.util.DbUtils;
import com.e2e.stingray.installer.base.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.bson.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbJsonImportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * User u1 is in both files, u2 only in the defaults and u3 only in the main file, which gives
     * three users after a merge.
     */
    private File seed(String dir) throws Exception {
        File root = tmp.newFolder(dir);
        write(new File(root, "db/users/usersDefaults.json"),
                "{\"_id\": \"u1\", \"name\": \"default\", \"role\": \"viewer\"}",
                "{\"_id\": \"u2\", \"name\": \"guest\", \"role\": \"viewer\"}");
        write(new File(root, "db/users/users.json"),
                "{\"_id\": \"u1\", \"name\": \"Alice\"}",
                "{\"_id\": \"u3\", \"name\": \"Carol\", \"role\": \"admin\"}");
        write(new File(root, "db/settings.json"), "{\"_id\": \"s1\", \"theme\": \"dark\"}");
        return root;
    }

    private static void write(File file, String... lines) throws Exception {
        FileUtil.mkdirs(file.getParentFile());
        // Each argument becomes one line, so every document sits on its own line.
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    @Test
    public void mainImportsDefaultsThenMergesTheMainFile() throws Exception {
        try (MongoStandIn mongo = new MongoStandIn()) {
            File data = seed("data");
            // Arguments in main's order: host, database, user, password, folder of the mongo
            // tools, data folder.
            String[] run = MongoStandIn.java(DbJsonImport.class.getName(), mongo.host(), "sting",
                    MongoStandIn.USER, MongoStandIn.PASSWORD, MongoStandIn.BIN.getParent(), data.getPath());
            // The child's output is the failure message, so a non-zero exit shows why.
            assertEquals(run[1], "0", run[0]);
            DbConnectionData db = mongo.db("sting");
            Document alice = DbUtils.findInCollection(db, "users", new Document("_id", "u1"));
            assertEquals("Alice", alice.getString("name"));
            // u1 keeps the role of its defaults entry while taking the name of the main file, so
            // the main file is merged field by field over the defaults.
            assertEquals("viewer", alice.getString("role"));
            assertEquals(3, DbUtils.getCollectionCount(db, "users", new Document()));
            assertEquals("dark", DbUtils.findInCollection(db, "settings", new Document()).getString("theme"));
        }
    }

    @Test
    public void mainWithWrongArgumentsPrintsUsage() throws Exception {
        // Two arguments are too few for main; the address points at port 1, where no database
        // runs.
        String[] run = MongoStandIn.java(DbJsonImport.class.getName(), "127.0.0.1:1", "sting");
        assertNotEquals("0", run[0]);
        assertTrue(run[1], run[1].contains("Usage: DbJsonImport"));
    }

    @Test
    public void productionImportBacksUpAndDeletesTheFiles() throws Exception {
        try (MongoStandIn mongo = new MongoStandIn()) {
            String bin = MongoStandIn.BIN.getParent();
            // The first import, without the true flag and without a backup folder, fills the
            // database with dark and Carol for the second one to back up.
            DbJsonImport.processAndImportJson(seed("first").getPath(), bin, mongo.host(), "sting",
                    MongoStandIn.USER, MongoStandIn.PASSWORD, false, null);
            File data = seed("prod");
            write(new File(data, "db/settings.json"), "{\"_id\": \"s1\", \"theme\": \"light\"}");
            File backup = tmp.newFolder("backup");

            DbJsonImport.processAndImportJson(data.getPath(), bin, mongo.host(), "sting",
                    null, null, true, backup);

            // The backup holds what the database had before the second import, one file per
            // collection.
            assertTrue(FileUtil.readFileFully(new File(backup, "settings.json")).contains("dark"));
            assertTrue(FileUtil.readFileFully(new File(backup, "users.json")).contains("Carol"));
            assertEquals("light", DbUtils.findInCollection(mongo.db("sting"), "settings", new Document()).getString("theme"));
            assertFalse(new File(data, "db/users").exists());
            assertFalse(new File(data, "db/settings.json").exists());
        }
    }

    @Test
    public void aRetriedImportKeepsTheFirstBackup() throws Exception {
        try (MongoStandIn mongo = new MongoStandIn()) {
            String bin = MongoStandIn.BIN.getParent();
            DbJsonImport.processAndImportJson(seed("first").getPath(), bin, mongo.host(), "sting",
                    MongoStandIn.USER, MongoStandIn.PASSWORD, false, null);
            File data = tmp.newFolder("broken");
            write(new File(data, "db/users/usersDefaults.json"), "{\"_id\": \"d1\", \"name\": \"added\"}");
            // A valid defaults file beside a main file that is not JSON makes the import fail
            // partway.
            write(new File(data, "db/users/users.json"), "{not json");
            File backup = tmp.newFolder("backup");
            try {
                DbJsonImport.processAndImportJson(data.getPath(), bin, mongo.host(), "sting",
                        MongoStandIn.USER, MongoStandIn.PASSWORD, false, backup);
                throw new AssertionError("a broken file was imported");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("failed, return code:1"));
            }
            String saved = FileUtil.readFileFully(new File(backup, "users.json"));
            // The backup still shows the first import's users and none of the failed run's
            // defaults.
            assertTrue(saved, saved.contains("Carol") && !saved.contains("added"));
        }
    }
}
