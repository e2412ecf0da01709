/*
 * Static helpers for the installer's MongoDB work: pinging a server, simple CRUD on collections,
 * growing a replica set, and starting, waiting on and stopping a local mongod. Every public
 * database operation opens its own MongoClient through getMongoClient and closes it with
 * try-with-resources, so no connection is shared between calls. Replica set changes follow a
 * read-modify-write cycle: replSetGetConfig is read, the members list is edited in place, and
 * reconfigureReplSet sends it back with the version bumped. Connection data comes from the server
 * properties through getDbConnectionData, and getHost picks which address this machine uses.
 */
package com.e2e.stingray.installer.base.util;

import com.e2e.stingray.installer.base.Installer;
import com.e2e.stingray.installer.base.Logger;
import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.model.DbConnectionData;
import com.e2e.stingray.installer.base.tasks.OsTools;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.ArrayUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

public class DbUtils {
    public static final String DEFAULT_PORT = "27017";
    /**
     * Maps replica set member state codes to their names; code 4 has no entry, so a lookup for it
     * gives null.
     */
    private static final Map<Integer, String> MONGO_REPL_SET_MEMBER_STATES = new HashMap<>();
    /**
     * Server selection timeout in milliseconds for every client built here, read from the system
     * property dbUtilTimeout with 10000 as the default.
     */
    public static final int TIMEOUT = Integer.getInteger("dbUtilTimeout", 10000);

    static {
        /*
        Starts up, phase1 (parsing configuration)
         0
        Primary
         1
        Secondary
         2
        Recovering (initial syncing, post-rollback, stale members)
         3
        Starts up, phase2 (forking threads)
         5
        Unknown to this replset member (states > everything here)
         6
        Arbiter
         7
        Down
         8
        Rollback
         9
         */
        MONGO_REPL_SET_MEMBER_STATES.put(0, "STARTUP");
        MONGO_REPL_SET_MEMBER_STATES.put(1, "PRIMARY");
        MONGO_REPL_SET_MEMBER_STATES.put(2, "SECONDARY");
        MONGO_REPL_SET_MEMBER_STATES.put(3, "RECOVERING");
        MONGO_REPL_SET_MEMBER_STATES.put(5, "STARTUP2");
        MONGO_REPL_SET_MEMBER_STATES.put(6, "UNKNOWN");
        MONGO_REPL_SET_MEMBER_STATES.put(7, "ARBITER");
        MONGO_REPL_SET_MEMBER_STATES.put(8, "DOWN");
        MONGO_REPL_SET_MEMBER_STATES.put(9, "ROLLBACK");
    }

    /**
     * Returns false without connecting when the host is not an IPv4 address with a port; otherwise
     * any failure of the ping command, including a server selection timeout, is logged and turned
     * into false.
     */
    public static boolean pingMongo(DbConnectionData connectionData) {
        if (!verifyConnectionData(connectionData))
            return false;

        try (MongoClient mongoClient =
                getMongoClient(connectionData)) {

            MongoDatabase stingDb = mongoClient.getDatabase(connectionData.getDatabase());

            // Fails if mongo is not running
            Document res = stingDb.runCommand(new Document("ping", "1"));
            Logger.debug("MongoDB is up, result=" + res);
            return true;
        } catch (Throwable e) {
            Logger.debug("MongoDB is not running", e);
            return false;
        }
    }

    /**
     * Uses replSetGetConfig on the admin database as a probe; any Throwable, whether from missing
     * privileges or an unreachable server, is reported as false rather than thrown.
     */
    public static boolean testAdminAccess(DbConnectionData connectionData) {
        try (MongoClient mongoClient =
                getMongoClient(connectionData)) {

            MongoDatabase adminDb = mongoClient.getDatabase("admin");

            // force an error if no admin access
            adminDb.runCommand(new BasicDBObject("replSetGetConfig", 1));
            Logger.debug("MongoDB admin access allowed");
            return true;
        } catch (Throwable e) {
            Logger.debug("MongoDB admin access disallowed", e);
            return false;
        }
    }


    /**
     * The JSON is parsed with Document.parse, so a malformed string fails inside the try and
     * surfaces as a RuntimeException like a failed insert does.
     */
    public static void insertIntoCollection(DbConnectionData connectionData,
                                             String collectionName,
                                             String json) {

        try (MongoClient mongoClient =
                      getMongoClient(connectionData)) {

            MongoDatabase stingDb = mongoClient.getDatabase(connectionData.getDatabase());

            MongoCollection<Document> collection = stingDb.getCollection(collectionName);
            Document document = Document.parse(json);
            collection.insertOne(document);
            Logger.debug("Mongo DB insert in collection: " + collectionName +
                ", value: " + json);
        } catch (Exception e) {
            throw new RuntimeException("Error inserting mongo entry: " + e.getMessage(), e);
        }
    }

    /**
     * The JSON is a filter, not a document: deleteMany removes every matching document, and an
     * empty object removes the whole collection.
     */
    public static DeleteResult removeFromCollection(DbConnectionData connectionData,
                                              String collectionName,
                                              String json) {

        try (MongoClient mongoClient =
                      getMongoClient(connectionData)) {

            MongoDatabase stingDb = mongoClient.getDatabase(connectionData.getDatabase());

            MongoCollection<Document> collection = stingDb.getCollection(collectionName);
            Document document = Document.parse(json);
            DeleteResult res = collection.deleteMany(document);
            Logger.debug("Mongo DB remove in collection: " + collectionName +
                ", removed: " + res + ", value: " + json);
            return res;
        } catch (Exception e) {
            throw new RuntimeException("Error removing mongo entry: " + e.getMessage(), e);
        }
    }

    /**
     * Uses every entry as a seed host but takes the database and credentials from the first entry
     * only; upsert inserts a new document when the filter matches nothing.
     */
    public static void updateIntoCollection(Bson filter, String collectionName
            , Bson update, List<DbConnectionData> connectionData) {

        try (MongoClient mongoClient =
                      getMongoClient(connectionData)) {

            MongoDatabase stingDb = mongoClient.getDatabase(connectionData.get(0).getDatabase());

            MongoCollection<Document> collection = stingDb.getCollection(collectionName);
            UpdateResult res = collection.updateOne(filter, update,
                    new UpdateOptions().upsert(true));
            Logger.debug("Mongo DB update collection: " + collectionName +
                    ", filter: " + filter +
                    ", updated: " + res +
                    ", update: " + update);
        } catch (Exception e) {
            throw new RuntimeException("Error updating mongo entry: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the first match or null when nothing matches; exceptions are not wrapped here and
     * reach the caller directly.
     */
    @CheckForNull
    public static Document findInCollection(DbConnectionData connectionData,
                                 String collectionName,
                                 Bson filter) {

        try (MongoClient mongoClient = getMongoClient(connectionData)) {

            return findAllInCollectionI(mongoClient, Collections.singletonList(connectionData),
                            collectionName, filter)
                    .first();
        }
    }

    public static List<Document> findAllInCollection(List<DbConnectionData> connectionData,
                                                    String collectionName,
                                                    Bson filter) {
        List<Document> list = new ArrayList<>();

        try (MongoClient mongoClient = getMongoClient(connectionData)) {

            // The cursor is drained into the list inside the try because it reads through the
            // client, which is closed when the block ends.
            MongoCursor<Document> cursor = findAllInCollectionI(mongoClient, connectionData,
                    collectionName, filter)
                    .iterator();

            while (cursor.hasNext()) {
                list.add(cursor.next());
            }
        }

        return list;
    }

    /**
     * Counts only documents matching the filter; driver errors are wrapped in a RuntimeException.
     */
    public static long getCollectionCount(DbConnectionData connectionData,
                                                String collectionName,
                                                Bson filter) {

        try (MongoClient mongoClient =
                      getMongoClient(connectionData)) {

            MongoDatabase stingDb = mongoClient.getDatabase(connectionData.getDatabase());

            MongoCollection<Document> collection = stingDb.getCollection(collectionName);

            return collection.countDocuments(filter);
        } catch (Exception e) {
            throw new RuntimeException("Error getting mongo collection count: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a lazy FindIterable bound to the given client, so the caller must consume it before
     * closing that client.
     */
    private static FindIterable<Document> findAllInCollectionI(MongoClient mongoClient,
                                                        List<DbConnectionData> connectionData,
                                                        String collectionName,
                                                        Bson filter) {

        MongoDatabase stingDb = mongoClient.getDatabase(connectionData.get(0).getDatabase());

        MongoCollection<Document> collection = stingDb.getCollection(collectionName);

        return collection.find(filter);
    }


    /**
     * Connects to the primary's admin database, where the replica set commands run; any failure,
     * including an interrupt while waiting, is rethrown as a RuntimeException.
     */
    public static void addToPrimaryReplicaSet(DbConnectionData primaryConnectionData,
                                              String hostToAdd,
                                              boolean isArbiter) {

        try (MongoClient mongoClient = getMongoClient(primaryConnectionData)) {
            MongoDatabase db = mongoClient.getDatabase("admin");

            addToPrimaryReplicaSet(db, primaryConnectionData.getHost(), hostToAdd, isArbiter);
        } catch (Throwable e) {
            throw new RuntimeException("Error updating mongo entry: " +
                    e.getMessage(), e);
        }
    }

    /**
     * Adds hostToAdd with no votes and priority 0 first, then, for a data-bearing member on a new
     * host, waits for it to reach SECONDARY and reconfigures again to give it a vote and priority
     * 1.
     */
    private static void addToPrimaryReplicaSet(MongoDatabase db,
                                               String primaryHost,
                                               String hostToAdd,
                                               boolean isArbiter) throws InterruptedException {
        Document config = db.runCommand(new BasicDBObject("replSetGetConfig", 1));
        Logger.debug("Adding " + hostToAdd + " to replica set, config=" + config);

        Document conf = config.get("config", Document.class);

        // The members list is the one inside conf, so edits to it and to its documents are carried
        // by the later reconfig.
        List<Document> members = conf.get("members", List.class);

        Document memberToAdd = null;
        String hostBeingAdded = hostToAdd.substring(0, hostToAdd.indexOf(':') + 1);
        boolean addingSameHost = false;

        // Tracks the largest member _id so a new member gets a free one, e.g. ids 0 and 1 give the
        // new member _id 2.
        int max = -1;
        for (Document member : members) {
            max = Math.max(max, Objects.requireNonNull(member.getInteger("_id")));

            String host = member.getString("host");

            // Set for any member on the same host, including the exact member already present,
            // which makes the voting step below skip an existing member.
            if (host.startsWith(hostBeingAdded)) {
                addingSameHost = true;
            }

            if (host.equals(hostToAdd)) {
                memberToAdd = member;
                Logger.debug("Host found in replica set");
            } else if (host.startsWith("127.0.0.1:") || host.startsWith("localhost:")) {
                if (members.size() == 1) {
                    Logger.debug("Found old primary defined with host=" + host +
                            ", updating to " + primaryHost);
                    member.put("host", primaryHost);
                } else {
                    throw new IllegalStateException("A replica set member has host=" + host +
                            ", don't know how to update");
                }
            }
        }

        Integer version = Objects.requireNonNull(
                conf.getInteger("version"), "Version not found in replica set");

        if (memberToAdd == null) {

            // New members join without a vote and with priority 0 so they cannot take part in
            // elections while still syncing; an arbiter gets its one vote straight away.
            memberToAdd = new Document()
                    .append("_id", max + 1)
                    .append("host", hostToAdd)
                    .append("arbiterOnly", isArbiter)
                    .append("priority", 0)
                    .append("votes", isArbiter ? 1 : 0);

            members.add(memberToAdd);
            // The returned version is kept because the second reconfig below needs a number above
            // the one just applied.
            version = reconfigureReplSet(db, conf, version);
        }

        if (!isArbiter && !addingSameHost) {
            // if adding a secondary, wait for its status to be secondary and make it votable
            int x = 0;
            // Polls once a second for at most 120 attempts, about two minutes; isHostSecondary
            // throws if the member vanished from the status.
            while (!isHostSecondary(db, hostToAdd, false) && x < 120) {
                Thread.sleep(1000);
                x += 1;
            }

            // The last check passes true so the full replica set status is logged when the member
            // still is not SECONDARY.
            if (!isHostSecondary(db, hostToAdd, true)) {
                Logger.debug("Replica set member " +
                        hostToAdd + " it not SECONDARY, continuing anyway");
            }

            // make sure member is votable
            memberToAdd.put("priority", 1);
            memberToAdd.put("votes", 1);

            reconfigureReplSet(db, conf, version);
        }
    }

    /**
     * Gives a vote to every member that has none and priority 1 to those that are not arbiters,
     * then reconfigures once only if something changed; errors are logged and not rethrown.
     */
    public static void setMemberVotingRights(MongoDatabase db) {
        try {

            Document config = db.runCommand(new BasicDBObject("replSetGetConfig", 1));
            Logger.debug("Setting members to vote, config=" + config);

            Document conf = config.get("config", Document.class);

            int version = Objects.requireNonNull(
                    conf.getInteger("version"), "Version not found in replica set");

            List<Document> members = conf.get("members", List.class);

            boolean updated = false;
            for (Document member : members) {
                // A member document without votes makes this unboxing throw, which ends the whole
                // call in the catch below.
                int votes = member.getInteger("votes");

                if (votes == 0) {
                    member.put("votes", 1);
                    boolean arbiterOnly = member.getBoolean("arbiterOnly");

                    if (!arbiterOnly) {
                        member.put("priority", 1);
                    }

                    updated = true;
                }
            }

            if (updated) {
                reconfigureReplSet(db, conf, version);
            }

        } catch (Throwable t) {
            Logger.debug("Error setting member voting rights", t);
        }
    }

    /**
     * replSetReconfig only accepts a config whose version is above the current one, so the version
     * is incremented and written into conf before sending; the config read afterwards is only
     * logged.
     */
    private static int reconfigureReplSet(MongoDatabase db, Document conf, int version) {
        version++;
        conf.put("version", version);
        Logger.debug("Reconfiguring replica set, config=" + conf);

        Document res = db.runCommand(new BasicDBObject("replSetReconfig", conf));
        Logger.debug("Replica set reconfigured, result=" + res);

        Document config = db.runCommand(new BasicDBObject("replSetGetConfig", 1));
        Logger.debug("New replica set configuration, config=" + config);
        return version;
    }

    /**
     * Matches the status member whose name equals hostAndPort exactly; a missing state becomes -1
     * and so counts as not SECONDARY, since only state 2 does.
     */
    private static boolean isHostSecondary(MongoDatabase db, String hostAndPort, boolean logStatus) {
        Document rs = db.runCommand(new BasicDBObject("replSetGetStatus", 1));

        List<Document> members = rs.get("members", List.class);

        for (Document member : members) {
            String host = member.getString("name");

            if (hostAndPort.equals(host)) {
                int state = member.getInteger("state", -1);

                Logger.debug("Found host " + hostAndPort + " with state " + state + " " +
                        (logStatus ? rs : ""));
                return state == 2;
            }
        }

        // A host that is absent from the status throws instead of returning false, so a wait loop
        // calling this stops at once.
        Logger.debug("Replica set does not contain member " + hostAndPort + " " + rs);
        throw new IllegalStateException("Replica set does not contain member " + hostAndPort);
    }


    /**
     * Authenticates against the connection's own database and gives up on server selection after
     * TIMEOUT milliseconds; the caller owns and must close the client.
     */
    public static MongoClient getMongoClient(DbConnectionData connectionData) {
        MongoCredential creds = MongoCredential.createCredential(
                connectionData.getUsername(), connectionData.getDatabase(),
                connectionData.getPassword().toCharArray());

        MongoClientOptions options = MongoClientOptions.builder()
                .serverSelectionTimeout(TIMEOUT)
                .build();

        return new MongoClient(
                new ServerAddress(connectionData.getHost()), creds, options);
    }

    /**
     * Builds one client with every host as a seed address; credentials come from the first entry,
     * so an empty list throws IndexOutOfBoundsException.
     */
    public static MongoClient getMongoClient(List<DbConnectionData> connectionData) {
        ArrayList<ServerAddress> addresses = new ArrayList<>();

        for (DbConnectionData connection: connectionData) {
            addresses.add(new ServerAddress(connection.getHost()));
        }

        MongoCredential creds = MongoCredential.createCredential(
                connectionData.get(0).getUsername(), connectionData.get(0).getDatabase(),
                connectionData.get(0).getPassword().toCharArray());

        MongoClientOptions options = MongoClientOptions.builder()
                .serverSelectionTimeout(TIMEOUT)
                .build();

        return new MongoClient(
                addresses, creds, options);
    }

    /**
     * Waits up to 60 seconds for mongod's log file, checks the process is alive, waits for a ping
     * using the settings-based connection data, runs the callable and shuts mongod down; the
     * process is destroyed in all cases, and on success the method then waits up to 60 seconds for
     * it to exit.
     */
    public static void initializeDB(String port,
                                    String database,
                                    final File mongoDir,
                                    final File logFile,
                                    Callable call,
                                    final Process dbProcess) throws Exception {

        // Predicates take Void and are tested with null, since they only read the captured process
        // and file.
        Predicate<Void> dbNotRunning = new Predicate<Void>() {
            @Override
            public boolean test(Void aVoid) {
                return !RunUtil.isAlive(dbProcess);
            }
        };

        Predicate<Void> logFileExists = new Predicate<Void>() {
            @Override
            public boolean test(Void aVoid) {
                return logFile.exists();
            }
        };

        try {
            Installer.waitUntilOrThrow(logFileExists, 60000,
                    "Timeout, mongod failed to start, logfile not created");
            Logger.debug("mongod log file created");

            if (dbNotRunning.test(null)) {
                throw new IllegalStateException("mongod process is not running");
            }

            Logger.debug("waiting for mongo to start...");
            waitForMongo(getDbConnectionData());
            Logger.debug("mongo is running");

            call.call();

            stopMongo(port, database, mongoDir);
        } catch (Throwable e) {
            // Every failure, whether a timeout, a dead process or a failing callable, is wrapped
            // with the log file path so the mongod log can be read.
            throw new RuntimeException("Error running db script: " + e.getMessage() +
                    ", please see log " + logFile.getCanonicalPath(), e);
        } finally {
            // destroy mongod process, should be already killed by the shutdown command
            dbProcess.destroy();
        }

        Logger.debug("Waiting for mongod to stop");
        Installer.waitUntilOrThrow(dbNotRunning, 60000, "mongod did not stop");
        Logger.debug("mongod stopped");
    }

    /**
     * Makes MONGO_RETRIES + 1 attempts, each spaced at least MONGO_TIMEOUT milliseconds apart;
     * e.g. with a timeout of 1000 and a ping taking 300 ms it sleeps 700 ms, and a ping taking
     * longer than the timeout gives no sleep.
     */
    public static boolean waitForMongo(DbConnectionData dbConnectionData) throws InterruptedException {
        for (int i = 0; i <= OsTools.MONGO_RETRIES; i++) {
            long startTime = System.currentTimeMillis();

            if (pingMongo(dbConnectionData)) {
                return true;
            }

            Thread.sleep(Math.max(OsTools.MONGO_TIMEOUT - (System.currentTimeMillis() - startTime), 0));
        }

        return false;
    }

    public static void stopMongo(String port, String database, File mongoDir, String ...mongoArgs) throws IOException, InterruptedException {
        Logger.debug("Stopping mongo");
        // Runs the mongo shell from mongoDir against the given port and database, forcing a server
        // shutdown through the admin database; extra mongoArgs are appended after the fixed
        // arguments.
        String[] args = new String[] {
                FileUtil.path(mongoDir, "mongo"),
                database,
                "--eval",
                "\"db.getSiblingDB('admin').shutdownServer({force:true})\"",
                "--port", port,
        };
        RunUtil.runProcess(true, null, ArrayUtils.addAll(args, mongoArgs));
    }

    /**
     * Reads the mongo address list, database name, user and password from the server properties,
     * reducing the address list to this host's entry through getHost.
     */
    public static DbConnectionData getDbConnectionData() throws IOException {
        Properties properties = Settings.getServerProperties();

        return new DbConnectionData(
                getHost(properties.getProperty("mongo.server.addresses")),
                properties.getProperty("mongo.db.name"),
                properties.getProperty("mongo.db.user"),
                properties.getProperty("mongo.db.password"));
    }

    public static String getHost(String dbServerAddress) {
        // An arbiter always uses its own IP with the default port, ignoring the configured
        // addresses.
        if (Settings.arbiter || Settings.getInstance().isArbiter()) {
            return SystemUtil.getHostIp() + ":" + DEFAULT_PORT;
        }

        return getMongoAddress(dbServerAddress);
    }

    public static String getMongoAddress(String mongoAddresses) {
        return getMongoAddress(mongoAddresses, SystemUtil.getHostIp());
    }

    public static String getMongoAddress(String mongoAddresses, String ipAddress) {
        String[] addresses = mongoAddresses.split(",");

        if (addresses.length == 1) return mongoAddresses;

        String mongoAddress = Arrays.stream(addresses)
                .filter(a -> a.startsWith(ipAddress + ":"))
                .findFirst()
                .orElse(null);

        addresses = mongoAddress != null ? mongoAddress.split(":") : null;

        // Only the host and first port part are kept, so anything after a second colon is dropped.
        return addresses != null ? addresses[0] + ":" + addresses[1] : null;
    }

    /**
     * Resolves the name through InetAddress and returns its textual IP; an unknown host throws.
     */
    public static String getIPAddress(String hostname) throws Exception {
        InetAddress address = InetAddress.getByName(hostname);
        return address.getHostAddress();
    }

    private static boolean verifyConnectionData(DbConnectionData connectionData) {
        return connectionData.getHost().matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}$");
    }

    /**
     * Collects existing lock ids, then creates a lock for each installed-service hostname that is
     * set and differs from its IP address; the hostnames form a set, so each gets at most one
     * insert.
     */
    public static void addServiceLocks(DbConnectionData dbConnectionData) {
        Set<String> locks = findAllInCollection(Collections.singletonList(dbConnectionData),
                "locks", new Document())
                .stream()
                .map(d -> d.getString("_id"))
                .collect(Collectors.toSet());

        Set<String> hostnames = findAllInCollection(Collections.singletonList(dbConnectionData),
                "installedServices", new Document())
                .stream()
                .filter(d -> d.getString("hostname") != null &&
                        !d.getString("hostname").equals(d.getString("ipAddress")))
                .map(d -> d.getString("hostname"))
                .collect(Collectors.toSet());

        hostnames.forEach(h -> addServiceLock(dbConnectionData, locks, h));
    }

    /**
     * Skips hostnames whose "host:" id is already in the given set; the set is not updated after
     * an insert.
     */
    public static void addServiceLock(DbConnectionData dbConnectionData, Set<String> locks,
                                      String hostname) {
        String id = String.format("host:%s", hostname);
        if (locks.contains(id)) return;

        // The lock's expiry is the Unix epoch, a time already in the past; the ISODate form is
        // accepted by Document.parse.
        String json = String.format(
                "{\"_id\":\"host:%s\",\"expiresAt\":ISODate(\"1970-01-01T00:00:00Z\")}", hostname);

        insertIntoCollection(dbConnectionData, "locks", json);
    }
}
