/*
 * Writes a service's server.properties twice. The first write must store the password encoded
 * behind a # marker, yet read back unchanged through Settings.getProperties. The second write,
 * with the last flag true, must keep the same id and leave out mongo.db.name.
 */
package com.e2e.stingray.installer.base.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.util.FileUtil;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OsToolsConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void serverPropertiesKeepIdAndEncodePassword() throws Exception {
        File conf = new File(tmp.getRoot(), "svc/config/server.properties");
        // A non-ASCII character in the password checks that encoding and decoding keep it intact.
        OsTools.writeConfigFile(conf, "127.0.0.1:27017", "sting", "admin", "s3cr\u00e9t", "/data", "50", false);
        Properties first = Settings.getProperties(conf);
        assertEquals("s3cr\u00e9t", first.getProperty("mongo.db.password"));
        assertTrue(FileUtil.readFileFully(conf).contains("mongo.db.password=#"));
        // Searching for the prefix s3cr shows that no readable part of the plain password is left
        // in the file.
        assertTrue(!FileUtil.readFileFully(conf).contains("s3cr"));

        OsTools.writeConfigFile(conf, "127.0.0.1:27018", "other", "admin", "pw", "/data", "50", true);
        Properties second = Settings.getProperties(conf);
        assertEquals(first.getProperty("id"), second.getProperty("id"));
        assertEquals(null, second.getProperty("mongo.db.name"));
    }
}
