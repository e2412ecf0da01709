package stubs.mongodb;

import de.bwaldvogel.mongo.MongoServer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * STAND-IN for MongoDB's mongod, which can't be had on this machine. An in-memory server from
 * mongo-java-server on 127.0.0.1 (or --bind_ip ADDRESS), with what the installer library calls beside it: SCRAM-SHA-1
 * login for the users given with --user NAME:PASSWORD, the replica-set commands with --replSet,
 * and the shutdown command. --logpath FILE receives the server's log. Other options are ignored.
 */
public class Mongod {

    public static void main(String[] args) throws Exception {
        int port = 27017;
        String logPath = null;
        String replSet = null;
        String bindIp = "127.0.0.1";
        Map<String, String> users = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--logpath": logPath = args[++i]; break;
                case "--replSet": replSet = args[++i]; break;
                case "--bind_ip": bindIp = args[++i]; break;
                case "--user":
                    String[] user = args[++i].split(":", 2);
                    users.put(user[0], user[1]);
                    break;
                default: break;
            }
        }
        if (logPath != null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", logPath);
        }
        new MongoServer(new Backend(port, replSet, users)).bind(bindIp, port);
        LoggerFactory.getLogger(Mongod.class).info("waiting for connections on port {}", port);
    }
}
