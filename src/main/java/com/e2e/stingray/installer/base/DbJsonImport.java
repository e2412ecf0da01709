/*
 * Loads JSON seed data into MongoDB collections by running the bundled mongoexport and mongoimport
 * tools as child processes. processAndImportJson walks <jsonPath>/db, where each file or
 * subdirectory name becomes a collection, and for each data file optionally exports the current
 * collection as a backup, inserts a matching Defaults file, then merges the data file.
 * runDbCommand is the one place that hands commands to RunUtil, adding credentials only for
 * non-production runs. Static state holds the database password, registered with RunUtil as
 * sensitive, and the old-password flag set by Installer.processArgs.
 */
package com.e2e.stingray.installer.base;

import com.e2e.stingray.core.data.util.PasswordUtils;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.RunUtil;
import com.e2e.stingray.installer.base.util.StringUtil;
import com.e2e.stingray.installer.base.util.SystemUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DbJsonImport {
	public static final String SUFFIX_JSON = ".json";
    private static final String DEFAULTS_FILE = "Defaults";
    private static final String SUFFIX_JSON_DEFAULTS = DEFAULTS_FILE + SUFFIX_JSON;
    
    public static final String DIRNAME = "db";
    public static final String NAME = "mongodb";
    public static final String DB_SERVER_ADDRESS = "mongo.server.addresses";
    public static final String DB_SERVER_DB_NAME = "mongo.db.name";
    public static final String DB_SERVER_USERNAME = "mongo.db.user";
    public static final String DB_SERVER_PASSWORD = "mongo.db.password";
    public static final String DB_SERVER_DB_PATH = "mongo.db.datapath";
    public static final String DB_CONNECTION_POOL_SIZE = "mongo.db.connectionPoolSize";
    /**
     * Integer.getInteger reads the JVM system property named mongo.db.connectionPoolSize and
     * yields 200 when it is absent or not an integer.
     */
    public static final int DB_CONNECTION_POOL_DEFAULT = Integer.getInteger(DB_CONNECTION_POOL_SIZE, 200);
    public static final int MIN_DB_PASS = 8;

    private static String dbPass;
    static { setDbPass(StringUtil.random(MIN_DB_PASS, true, true)); }
    private static boolean useOldPw;
    
    public static void main(String[] args) {
    	// Exactly six positional arguments are required; any other count prints the usage text and
    	// exits with status -1.
    	if (args.length != 6) {
    		System.err.println("Usage: DbJsonImport <host:port> <database> <username> <password> <mongopath> <jsonpath>");
    		System.err.println("Ex: DbJsonImport localhost:27017 stingray stingray password C:\\Example\\App\\mongodb C:\\Users\\user\\app\\target");
            System.exit(-1);
        }
    	// Debug output goes to the console only, since SKIP_FILE stops Logger from appending to a
    	// file.
    	Logger.SKIP_FILE = true;
    	Logger.DEBUG = true;
        try {
            // On Windows and macOS every mongoimport call gets --legacy appended; other systems
            // get no extra argument.
            String[] mongoArg = SystemUtil.isWin() || SystemUtil.isMac() ? new String[] { "--legacy" } : new String[] {  };
			// Non-production mode with no backup folder: credentials go on the command line,
			// nothing is exported and the source JSON files are kept.
			processAndImportJson(args[5],
					args[4],
					args[0], args[1],
					args[2], args[3],
					false,
					null,
					mongoArg);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    

    public static void processAndImportJson(
			String jsonPath,
			String dbLocation,
			String mongoAddresses,
			String database,
			String username,
			String password,
			boolean isProdDb,
			File backupFolder,
			String...mongoArgs) throws IOException, InterruptedException {
        AtomicInteger numFailed = new AtomicInteger(0);
        File jsonDir = new File(jsonPath, DIRNAME);
        File[] filesOrDirs = jsonDir.listFiles();
        // The count logs as null when the db directory is missing or unreadable; nothing is
        // imported then and no error is raised.
        Logger.debug("Importing " + (filesOrDirs != null ? filesOrDirs.length : null) + " JSON files from " + jsonDir.getCanonicalPath());
        if (filesOrDirs != null) {
            for (File fileOrDir : filesOrDirs) {
                // A file users.json and a directory users both map to collection users; every JSON
                // file inside such a directory goes into that one collection.
                String collection = FileUtil.getNameWithoutExtension(fileOrDir.getName()); 
                if (fileOrDir.isDirectory()) {
                    List<File> jsonFiles = getJsonFiles(fileOrDir);
                    for (File jsonFile : jsonFiles) {
                        importFileToCollection(numFailed, dbLocation, mongoAddresses, database, collection, jsonFile, username, password, isProdDb, backupFolder, mongoArgs);
                    }
                    // In production each imported file was already deleted, so this removes the
                    // directory only if it ended up empty.
                    if (isProdDb) {
                        deleteDir(fileOrDir);
                    }
                } else if (isJsonFile(fileOrDir)) {
                    importFileToCollection(numFailed, dbLocation, mongoAddresses, database, collection, fileOrDir, username, password, isProdDb, backupFolder, mongoArgs);
                }
            }
        }
    }
    
	public static List<File> getJsonFiles(File fileOrDir) {
		List<File> jsonFiles = new ArrayList<File>();
		File[] files = fileOrDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (isJsonFile(file)) {
					jsonFiles.add(file);
				}
			}
		}
		return jsonFiles;
	}
	
	public static boolean isJsonFile(File file) {
		// Defaults files never count on their own; importFileToCollection picks them up beside
		// their data file. Example: orders.json passes, ordersDefaults.json and orders.txt do not.
		return file.getName().endsWith(SUFFIX_JSON) && !file.getName().endsWith(SUFFIX_JSON_DEFAULTS);
	}
	
	
	private static void importFileToCollection(AtomicInteger numFailed, String dbLocation, String mongoAddresses, String database,
			String collection, File json, String username, String password, boolean isProd, File backupFolder, String ...mongoArgs) throws IOException, InterruptedException {
		// Only a RuntimeException is retried, after MED_PAUSE. The imports run again, but the
		// backup is taken only once, so a retry does not export the half-imported collection over
		// it. numFailed is shared by every file in one processAndImportJson call, so the third
		// failure overall is rethrown. IOException and InterruptedException are never retried.
		boolean backedUp = false;
		while (true) {
		    try {
		        if (!backedUp && backupFolder != null && backupFolder.isDirectory()) {
		            File file = FileUtil.file(backupFolder, collection + SUFFIX_JSON);
                    Logger.debug("Backing up " + collection + " to " + file.getCanonicalPath());
		            runDbCommand(Arrays.asList(
            				FileUtil.path(dbLocation, "bin", "mongoexport"),
            				"--db", database,
            				"--host", mongoAddresses,
            				"--collection",  collection,
            				"--out", file.getCanonicalPath()),
            				null, 
            				username, 
            				password, 
            				isProd);
		            backedUp = true;
		        }

				// The companion name is cut at the first .json, so users.json looks for
				// usersDefaults.json in the same folder.
				String defaultsFile = json.getName().substring(0, json.getName().indexOf(SUFFIX_JSON)) + SUFFIX_JSON_DEFAULTS;
				File jsonDefaults = new File(json.getParent(), defaultsFile);
				if (jsonDefaults.exists()) {
				    // Defaults go in with insert mode first, and the merge of the main file is
				    // applied over them afterwards.
				    importToCollection(dbLocation, mongoAddresses, database, collection, jsonDefaults, username, password, isProd, "insert", mongoArgs);
				}
				importToCollection(dbLocation, mongoAddresses, database, collection, json, username, password, isProd, "merge", mongoArgs);
				return;
				
			} catch (RuntimeException e) {
				if (numFailed.incrementAndGet() >= 3) {
					throw e;
				}
				Thread.sleep(RunUtil.MED_PAUSE);
			}
		}
	}

    private static void importToCollection(
    		String dbLocation,
    		String hostNport,
    		String database,
    		String collection,
    		File json,
    		String username,
    		String password,
    		boolean isProd,
    		String mode,
    		String ...mongoArgs)
    				throws IOException, InterruptedException {
        Logger.debug(mode.toUpperCase() + " " + json.getName() + " into collection " + collection);
        List<String> cmd = new ArrayList<String>(Arrays.asList(
				FileUtil.path(dbLocation, "bin", "mongoimport"),
				"--db", database,
				"--host", hostNport,
				"--collection",  collection,
				"--mode", mode,
    		    "--file", json.getCanonicalPath()));
        if (mongoArgs.length > 0) {
            Collections.addAll(cmd, mongoArgs);
        }
	    runDbCommand(cmd, null, username, password, isProd);
        // In production the source file is removed once runDbCommand returns; a failed delete is
        // only logged.
        if (isProd && !json.delete()) {
            Logger.debug("Warn: Could not delete " + json.getCanonicalPath());
		}
    }

    public static void importToCollection(
    		String dbLocation,
    		String hostNport,
    		String database,
    		String collection,
    		String json,
    		String username,
    		String password,
    		boolean isProd,
    		String mode,
    		String ...mongoArgs)
    				throws IOException, InterruptedException {

        // The JSON text is written to a temporary file named after the collection because
        // mongoimport reads from --file; deleteOnExit removes it only when the JVM ends.
        File f = File.createTempFile(collection, SUFFIX_JSON);
        f.deleteOnExit();
        FileWriter fw =  new FileWriter(f);
        fw.write(json);
        fw.flush();
        fw.close();
        List<String> cmd = new ArrayList<String>(Arrays.asList(
				FileUtil.path(dbLocation, "bin", "mongoimport"),
				"--db", database,
				"--host", hostNport,
				"--collection",  collection,
				"--mode", mode,
        		"--file", f.getCanonicalPath()));
        if (mongoArgs.length > 0) {
            Collections.addAll(cmd, mongoArgs);
        }
        runDbCommand(cmd, null, username, password, isProd);
    }
    
    public static void deleteDir(File dir) throws IOException {
        File[] files = dir.listFiles();
		// A null listing (not a directory or unreadable) counts as non-empty, so the directory
		// stays and a warning is logged.
		boolean isDirEmpty = files != null && files.length == 0;
        if (isDirEmpty) {
            if (!dir.delete()) {
                Logger.debug("Warn: Could not delete dir: " + dir.getCanonicalPath());
            }
        } else {
            Logger.debug("Warn: Dir not empty cannot delete: " + dir.getCanonicalPath());
        }
    }

    public static void runDbCommand(List<String> command, List<String> params, String username, String password, boolean isProd) throws IOException, InterruptedException {
        // Every mongoexport and mongoimport call in this class goes through here; the list is
        // copied so the caller's command list is not changed.
        List<String> dbParams = new ArrayList<String>(command);
        // Production runs get no --username/--password; other runs append them after the command
        // and before any extra params.
        if (!isProd) {
            dbParams.addAll(Arrays.asList("--username", username, "--password", password));
        }
        if (params != null && !params.isEmpty()) {
            dbParams.addAll(params);
        }
        RunUtil.runProcess(false, "duplicate key error", null, dbParams.toArray(new String[]{}));
    }
    
    public static String getDbPass() {
		// The value is registered with RunUtil.addSensitiveParam on every read, as well as when it
		// is set.
		RunUtil.addSensitiveParam(dbPass);
		return dbPass;
	}

	public static void setDbPass(String pass) {
		// A value starting with # is taken as encoded: the rest goes to PasswordUtils.decode and
		// the result is stored; any other value is stored as given.
		if (pass.startsWith("#"))
			pass = PasswordUtils.decode(pass.substring(1));
		dbPass = pass;
     	RunUtil.addSensitiveParam(pass);
	}

	public static void useOldPw(boolean isUseOldPw) {
		useOldPw = isUseOldPw;
	}

	public static boolean isUseOldPw() {
		return useOldPw;
	}

	public static String getDefaultPw() {
		// Returns the current password only after -oldpw switched useOldPw on; otherwise an empty
		// string.
		return useOldPw ? getDbPass() : "";
	}
}
