/*
 * Deletes one service's record from the installedServices collection in MongoDB, as a command-line
 * entry point. It takes the service directory and reads server.properties from a sibling "config"
 * directory when that exists. It then puts Settings' server properties for the target directory
 * over those values. The id and mongo.* keys from the merged set build the connection, and only
 * the first address in mongo.server.addresses is used.
 */
package com.e2e.stingray.installer.base.service;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.model.DbConnectionData;
import com.e2e.stingray.installer.base.util.DbUtils;
import com.mongodb.MongoException;
import com.mongodb.client.result.DeleteResult;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * Removes an installed service's entry from the installedServices collection
 */
public class StingrayServiceUninstall {

    /**
     * Boolean.getBoolean reads a system property, so running with -Ddebug=true keeps logging on.
     */
    private static final boolean DEBUG = Boolean.getBoolean("debug");

    private static void printUsage() {
        System.out.println("Usage: StingrayServiceUninstall <service dir>");
        System.exit(-1);
    }

    public static void main(String[] args) throws IOException {
        if (!DEBUG) {
            // Cast to logback's Logger because the slf4j interface has no setLevel.
            Logger logger = (Logger) LoggerFactory.getLogger("ROOT");
            logger.setLevel(Level.OFF);
        }
        if (args.length!=1) {
            // printUsage exits the JVM, so args[0] below is read only when exactly one argument
            // was given.
            printUsage();
        }

        File dir = new File(args[0]);
        if (!dir.isDirectory()) {
            printUsage();
        }

        Properties props = new Properties();
        // Resolved next to the service directory: /opt/x/svc reads
        // /opt/x/config/server.properties.
        File config = new File(dir.getParentFile(), "config");
        if (config.isDirectory()) {
            props.putAll(Settings.getProperties(new File(config, "server.properties")));
        }

        // Set before getServerProperties below. Those values are put second, so they override
        // same-named keys from the config directory.
        Settings.targetDir = dir;
        System.out.println("Uninstalling service " + Settings.targetDir);

        props.putAll(Settings.getServerProperties());
        String id = props.getProperty("id");
        String serverAddress = getFirstMongoAddress(props.getProperty("mongo.server.addresses"));
        String database = props.getProperty("mongo.db.name");
        String username = props.getProperty("mongo.db.user");
        String password = props.getProperty("mongo.db.password");

        com.e2e.stingray.installer.base.Logger.setLogToSlf4j(true);
        DbConnectionData dbConnectionData = new DbConnectionData(serverAddress, database, username, password);

        try {
            // The filter is built by concatenation, so id "a1" gives {'_id': 'a1'}, matching the
            // _id key that InstalledService.toJson writes.
            DeleteResult res = DbUtils.removeFromCollection(dbConnectionData, "installedServices", "{'_id': '" + id + "'}");
            if (res.getDeletedCount() > 0) {
                System.out.println("Uninstalled service (" + id + ")");
            } else {
                System.out.println("Warn: Service not found with id " + id);
            }
        } catch (MongoException e) {
            System.out.println("Warn: Cannot remove service from mongo (" + id + "), " + e.getMessage());
        }
    }

    private static String getFirstMongoAddress(String mongoAddresses) {
        // "h1:27017,h2:27017" gives "h1:27017". A missing mongo.server.addresses property makes
        // this throw NullPointerException.
        return mongoAddresses.split(",")[0];
    }

}
