/*
 * Tests DbUtils against servers started through MongoStandIn: insert, find, count, upsert, lock
 * and delete calls; the address checks of pingMongo and getMongoAddress; adding replica-set
 * members and then fixing their votes; and initializeDB, which must run the given call against a
 * started mongod and leave that process exited with code 0.
 */
package com.e2e.stingray.installer.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.e2e.stingray.installer.base.MongoStandIn;
import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.model.DbConnectionData;
import com.e2e.stingray.installer.base.tasks.OsTools;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void insertFindCountUpsertRemoveAndLocks() throws Exception {
        try (MongoStandIn mongo = new MongoStandIn()) {
            DbConnectionData db = mongo.db("sting");
            assertTrue(DbUtils.pingMongo(db));
            DbUtils.insertIntoCollection(db, "installedServices", "{_id: 'a', hostname: 'h1', ipAddress: '10.0.0.1'}");
            DbUtils.insertIntoCollection(db, "installedServices", "{_id: 'b', hostname: '10.0.0.2', ipAddress: '10.0.0.2'}");
            DbUtils.insertIntoCollection(db, "installedServices", "{_id: 'c', hostname: 'h1'}");
            // Only a and c have hostname h1, so the count is 2.
            assertEquals(2, DbUtils.getCollectionCount(db, "installedServices", Filters.eq("hostname", "h1")));
            assertEquals("10.0.0.1", DbUtils.findInCollection(db, "installedServices", Filters.eq("_id", "a")).getString("ipAddress"));

            List<DbConnectionData> dbs = Collections.singletonList(db);
            // The first call finds no x and must insert it, which makes it an upsert; the second
            // call changes v to 2 on that same document, so one document remains.
            DbUtils.updateIntoCollection(Filters.eq("_id", "x"), "settings", Updates.set("v", 1), dbs);
            DbUtils.updateIntoCollection(Filters.eq("_id", "x"), "settings", Updates.set("v", 2), dbs);
            assertEquals(Collections.singletonList(new Document("_id", "x").append("v", 2)),
                    DbUtils.findAllInCollection(dbs, "settings", new Document()));

            // Calling it twice shows that a second call adds no duplicate: exactly one lock,
            // host:h1, expiring at the epoch.
            DbUtils.addServiceLocks(db);
            DbUtils.addServiceLocks(db);
            List<Document> locks = DbUtils.findAllInCollection(dbs, "locks", new Document());
            assertEquals(1, locks.size());
            assertEquals("host:h1", locks.get(0).getString("_id"));
            assertEquals(new Date(0), locks.get(0).getDate("expiresAt"));

            assertEquals(1, DbUtils.removeFromCollection(db, "installedServices", "{_id: 'a'}").getDeletedCount());
            assertNull(DbUtils.findInCollection(db, "installedServices", Filters.eq("_id", "a")));
            // The sting connection is expected to lack admin access, while the admin connection in
            // the replica-set test has it.
            assertFalse(DbUtils.testAdminAccess(db));
        }
    }

    @Test
    public void pingNeedsAnIpv4HostAndPort() {
        // Nothing listens here, so this only shows that a host name gives false rather than an
        // exception.
        assertFalse(DbUtils.pingMongo(new DbConnectionData("localhost:27017", "sting", "u", "p")));
    }

    @Test
    public void replicaSetMembersAreAddedAndGivenVotes() throws Exception {
        try (MongoStandIn mongo = new MongoStandIn("--replSet", "rs0", "--bind_ip", "127.0.0.5")) {
            DbConnectionData admin = mongo.db("admin");
            assertTrue(DbUtils.testAdminAccess(admin));
            DbUtils.addToPrimaryReplicaSet(admin, "127.0.0.2:27018", false);
            DbUtils.addToPrimaryReplicaSet(admin, "127.0.0.3:27019", true);
            DbUtils.addToPrimaryReplicaSet(admin, "127.0.0.5:27020", false);
            try (MongoClient client = DbUtils.getMongoClient(admin)) {
                MongoDatabase adminDb = client.getDatabase("admin");
                Map<String, Document> members = members(adminDb);
                assertEquals(4, members.size());
                assertTrue(members.containsKey(mongo.host()));
                assertVotes(members.get("127.0.0.2:27018"), 1, 1);
                assertVotes(members.get("127.0.0.3:27019"), 1, 0);
                assertTrue(members.get("127.0.0.3:27019").getBoolean("arbiterOnly"));
                assertVotes(members.get("127.0.0.5:27020"), 0, 0);

                // This call must raise the zero-vote member to 1 vote and priority 1, and leave
                // the arbiter at priority 0.
                DbUtils.setMemberVotingRights(adminDb);
                members = members(adminDb);
                assertVotes(members.get("127.0.0.5:27020"), 1, 1);
                assertVotes(members.get("127.0.0.3:27019"), 1, 0);
            }
        }
    }

    /**
     * Reads the current config with replSetGetConfig and indexes its members by their host string.
     */
    private static Map<String, Document> members(MongoDatabase admin) {
        Map<String, Document> members = new HashMap<>();
        Document config = admin.runCommand(new Document("replSetGetConfig", 1)).get("config", Document.class);
        for (Object member : config.get("members", List.class)) {
            members.put(((Document) member).getString("host"), (Document) member);
        }
        return members;
    }

    private static void assertVotes(Document member, int votes, int priority) {
        // votes and priority can come back as integer or double, so both are read through Number.
        assertEquals(votes, ((Number) member.get("votes")).intValue());
        assertEquals(priority, ((Number) member.get("priority")).intValue());
    }

    @Test
    public void initializeDbRunsTheCallThenStopsMongod() throws Exception {
        int port = MongoStandIn.freePort();
        File log = new File(tmp.getRoot(), "log/mongod.log");
        FileUtil.mkdirs(log.getParentFile());
        Process mongod = MongoStandIn.start(port, "--logpath", log.getPath());
        Settings.targetDir = tmp.getRoot();
        OsTools.writeConfigFile(Settings.getServerPropertiesFile(), "127.0.0.1:" + port, "sting",
                MongoStandIn.USER, MongoStandIn.PASSWORD, "/data", "10", false);
        DbConnectionData db = new DbConnectionData("127.0.0.1:" + port, "sting", MongoStandIn.USER, MongoStandIn.PASSWORD);
        // A one-element array lets the lambda store the count, since a lambda can capture only
        // effectively final variables.
        final long[] count = new long[1];

        DbUtils.initializeDB(String.valueOf(port), "sting", MongoStandIn.BIN, log, () -> {
            DbUtils.insertIntoCollection(db, "settings", "{_id: 'init'}");
            count[0] = DbUtils.getCollectionCount(db, "settings", new Document());
            return null;
        }, mongod);

        assertEquals(1, count[0]);
        // exitValue throws while the process is still running, so this also checks that
        // initializeDB waited for mongod to exit.
        assertEquals("stopped by the shutdown command", 0, mongod.exitValue());
    }

    @Test
    public void mongoAddressIsThisHostsEntry() {
        assertEquals("127.0.0.1:27018", DbUtils.getMongoAddress("10.9.9.9:27017,127.0.0.1:27018"));
        assertEquals("db1:27017", DbUtils.getMongoAddress("db1:27017"));
        assertNull(DbUtils.getMongoAddress("10.9.9.9:27017,10.9.9.8:27017"));
    }
}
