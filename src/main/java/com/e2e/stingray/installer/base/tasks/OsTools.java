/*
 * Static helpers for platform-specific install steps. They send service registration to the
 * Windows or Linux tools and write a service's properties file with a stable id and database
 * settings. They also test a host port with a socket connect, fill server config templates with
 * database placeholders, and choose the OS script folder and filesystem root.
 */
package com.e2e.stingray.installer.base.tasks;

import com.e2e.stingray.core.data.util.PasswordUtils;
import com.e2e.stingray.installer.base.Logger;
import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.util.ArrayUtil;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.Pair;
import com.e2e.stingray.installer.base.util.SystemUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class OsTools {

  public static final String ID = "id";
  /**
   * Read from the system properties mongoRetries and mongoTimeout, with defaults of 3 and 3000;
   * the timeout is used as milliseconds by ping.
   */
  public static final int MONGO_RETRIES = Integer.getInteger ("mongoRetries", 3);
  public static final int MONGO_TIMEOUT = Integer.getInteger ("mongoTimeout", 3000);

  /**
   * Windows is checked before Unix-like systems, and any other platform throws.
   */
  public static void createMicroService (MicroServiceBaseInstallTask microService) throws IOException, InterruptedException {
    if (SystemUtil.isWin ()) {
      WindowsTools.createMicroService (microService);
    } else if (SystemUtil.isNix ()) {
      LinuxTools.createMicroService (microService);
    } else {
      throw new RuntimeException ("This platform is not supported");
    }
  }
  /**
   * Pulls six mongo.* keys from the root properties. A missing key becomes null and is written as
   * the text "null" by string concatenation.
   */
  public static void writeConfigFile (final File confFile, final Properties rootProps, final boolean min) throws IOException {
    writeConfigFile(confFile, 
        rootProps.getProperty ("mongo.server.addresses"), 
        rootProps.getProperty ("mongo.db.name"), 
        rootProps.getProperty ("mongo.db.user"),
        rootProps.getProperty ("mongo.db.password"),
        rootProps.getProperty ("mongo.db.datapath"),
        rootProps.getProperty ("mongo.db.connectionPoolSize"), min);
  }

  public static void writeConfigFile (final File confFile, 
      final String mongoAddresses, 
      final String database,
      final String username,
      final String password,
      final String dataPath,
      final String poolSize,
      final boolean min) throws IOException {
    // The old properties must be read before the FileOutputStream below opens the file, because
    // opening it truncates the file and the old id would be lost.
    Properties prevProps = Settings.getProperties(confFile);
    FileUtil.mkdirs (confFile.getParentFile ());
    try (final BufferedWriter writer = new BufferedWriter (
        new OutputStreamWriter (new FileOutputStream (confFile), Charset.defaultCharset ()))) {
      // Reuse the previous id if there is one
      String prevId = prevProps.getProperty(ID);
      // A missing or empty id gets a fresh random UUID, so the id stays stable across rewrites
      // once it exists.
      String id = (prevId != null && !"".equals(prevId))? prevId: UUID.randomUUID ().toString ();
      List<String> lines = new ArrayList<>(Arrays.asList ("# The Server Configuration File",
          "# " + new Date (),
          ID + "=" + id));
      // In min mode the file holds only the two header comments, the id and the cache flag line.
      if(!min)
      {
        lines.addAll(Arrays.asList(
            "mongo.server.addresses=" + mongoAddresses,
            "mongo.db.name=" + database,
            "mongo.db.user=" + username, 
            "mongo.db.password=#" + PasswordUtils.encode(password), 
            "mongo.db.datapath=" + dataPath,
            "mongo.db.connectionPoolSize=" + poolSize));

      }
      // This line is written in both modes and always comes last.
      lines.add("@CamelSimpleLRUCacheFactory=true");
      for (final String line : lines) {
        writer.write (line);
        writer.newLine ();
      }
    }
    FileUtil.setUserReadOnly (confFile);
  }

  /**
   * Returns true as soon as a TCP connect succeeds within MONGO_TIMEOUT milliseconds, and false on
   * any error or timeout. Only the open port is checked, not what is listening on it.
   */
  public static boolean ping(String host, int port)
  {
    Logger.debug("Testing if mongo is running on " + host + ":" + port);

    try (final Socket socket = new Socket()) 
    {
      socket.connect(new InetSocketAddress(host, port), MONGO_TIMEOUT);
      Logger.debug("Mongo seems to be running");
      return true;
    } catch(Throwable ex) {
      // not reachable yet
    }
    Logger.debug("Mongo not yet running");
    return false;
  }
  
  public static void extractServerConf (final String template, 
      final File file,
      final Set<PosixFilePermission> permissions,
      final String dbpath,
      final String dbport) throws IOException, InterruptedException
  {
    // The file is extracted as not executable, and then the given permissions are applied.
    extractServerConf(template, file, false, dbpath, dbport);
    FileUtil.setPosixPermissions(file, permissions);
  }
  
  @SafeVarargs
  public static void extractServerConf (final String template, 
      final File file, 
      final boolean isExecutable, 
      final String dbpath,
      final String dbport,
      final Pair<String, String>... extraConfig)
      throws IOException, InterruptedException {
    // The caller's extra pairs come first, followed by the database defaults; for example, dbpath
    // "/data/db" on Unix gives {dblog} = /data/db/log/mongod.log.
    Pair<String, String>[] config = (Pair<String, String>[]) ArrayUtil.join (extraConfig,
        new Pair[]{
            new Pair<> ("{mongo_dir}", "mongodb"),
            new Pair<> ("{dbpath}", dbpath),
            new Pair<> ("{dblog}", dbpath + File.separator + "log" + File.separator + "mongod.log"),
            new Pair<> ("{port}", dbport),
            new Pair<> ("{dbkey}", Settings.getRootPath ("mongodb", "mongo.key")),
        }
    );
    Settings.extractConf (template, file, isExecutable, config);
  }

  /**
   * Joins "scripts", the OS folder and the file name, so "jsvc" on a Mac becomes the
   * scripts/mac/jsvc path.
   */
  public static String getOsScript (final String file) {
    return FileUtil.path ("scripts", getOsFolder (), file);
  }

  private static String getOsFolder () {
    // Mac is tested before Windows, and every other system, Linux included, uses the unix folder.
    if (SystemUtil.isMac ()) {
      return "mac";
    } else if (SystemUtil.isWin ()) {
      return "win";
    } else {
      return "unix";
    }
  }

  public static String getOsRoot () {
    if (SystemUtil.isWin ()) {
      return "C:\\";
    } else {
      return "/";
    }
  }
}
