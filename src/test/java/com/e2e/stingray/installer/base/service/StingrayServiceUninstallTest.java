/*
 * Runs StingrayServiceUninstall as a separate Java process through MongoStandIn.java, whose result
 * holds the exit code as text at index 0 and the output at index 1. One test builds a main config
 * and a service folder and stores a document whose _id is the service's id. It expects the first
 * run to delete that document and a second run to warn that it is gone. The other test expects
 * usage text and a non-zero exit when no directory is given.
 */
package com.e2e.stingray.installer.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.e2e.stingray.installer.base.MongoStandIn;
import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.tasks.OsTools;
import com.e2e.stingray.installer.base.util.DbUtils;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StingrayServiceUninstallTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void removesTheServiceDocumentThenWarns() throws Exception {
        try (MongoStandIn mongo = new MongoStandIn()) {
            File root = tmp.getRoot();
            // The main config sits in the parent of the service folder and names the running
            // server followed by a second host entry.
            OsTools.writeConfigFile(new File(root, "config/server.properties"), mongo.host() + ",10.0.0.9:27017",
                    "sting", MongoStandIn.USER, MongoStandIn.PASSWORD, "/data", "10", false);
            File service = new File(root, "svc");
            // The service's own config is written with nulls and the last flag true; only its id
            // is used, read back on the next line.
            OsTools.writeConfigFile(new File(service, "config/server.properties"), null, null, null, null, null, null, true);
            String id = Settings.getProperties(new File(service, "config/server.properties")).getProperty("id");
            DbUtils.insertIntoCollection(mongo.db("sting"), "installedServices", "{\"_id\": \"" + id + "\"}");

            String[] run = MongoStandIn.java(StingrayServiceUninstall.class.getName(), service.getPath());
            assertTrue(run[1], run[1].contains("Uninstalled service (" + id + ")"));
            assertEquals(0, DbUtils.getCollectionCount(mongo.db("sting"), "installedServices", new org.bson.Document()));

            run = MongoStandIn.java(StingrayServiceUninstall.class.getName(), service.getPath());
            assertTrue(run[1], run[1].contains("Warn: Service not found with id " + id));
        }
    }

    @Test
    public void printsUsageWithoutAServiceDirectory() throws Exception {
        String[] run = MongoStandIn.java(StingrayServiceUninstall.class.getName());
        assertNotEquals("0", run[0]);
        assertTrue(run[1].contains("Usage: StingrayServiceUninstall"));
        // A path to an existing regular file is refused just like a missing argument.
        run = MongoStandIn.java(StingrayServiceUninstall.class.getName(), tmp.newFile("notadir").getPath());
        assertNotEquals("0", run[0]);
        assertTrue(run[1].contains("Usage: StingrayServiceUninstall"));
    }
}
