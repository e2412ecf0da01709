/*
 * Installs one micro-service from an archive packed in the installer. doIt copies the task's zip
 * out of the jar and unzips it, then puts a platform service runner in the service's bin folder.
 * On non-Windows systems it also makes the runner executable and fills start and stop script
 * templates from getVars. After that the subclass records the installed service, and OsTools
 * registers it with the operating system only when settings ask for services. The static
 * createInstalledServiceInfo helpers write the service's config, read its id back and store a JSON
 * record, both locally and optionally in a remote database collection.
 */
package com.e2e.stingray.installer.base.tasks;

import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.model.DbConnectionData;
import com.e2e.stingray.installer.base.model.InstalledService;
import com.e2e.stingray.installer.base.util.DbUtils;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.JarUtil;
import com.e2e.stingray.installer.base.util.Pair;
import com.e2e.stingray.installer.base.util.RunUtil;
import com.e2e.stingray.installer.base.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public abstract class MicroServiceBaseInstallTask extends BaseInstallTask {
    
  public static final String TOMCAT_SERVICE_INSTALLER = "tomcat-serviceApp.exe";
  public static final String TOMCAT_SERVICE_MONITOR = "tomcat-serviceMon.exe";
  public static final String INSTALLED_SERVICES_MONGO_COLLECTION = "installedServices";

  private final String dir;
  private final String serviceDesc;
  private final String serviceAlias;
  private final String serviceClass;
  protected final boolean isMonitored;
  private final boolean isSmall;
  
  /**
   * Static, so it is shared by every task for the life of the JVM. It holds the ids already
   * inserted remotely, so a repeat call for the same id still rewrites the local JSON file but
   * skips the remote insert.
   */
  private static final Set<String> ALREADY_INSTALLED = new HashSet<> ();

  public  MicroServiceBaseInstallTask (String name, String dir,
    String serviceDesc, String serviceAlias, String serviceClass,
    boolean isMonitored, boolean isSmall) {
    super (name);
    this.dir = dir;
    this.serviceDesc = serviceDesc;
    this.serviceAlias = serviceAlias;
    this.serviceClass = serviceClass;
    this.isMonitored = isMonitored;
    this.isSmall = isSmall;
  }

  @Override
  protected void doIt () throws Exception {
    // The archive name is getName() plus ".zip", so a task named "auth" uses "auth.zip" under the
    // root folder; the jar entry of that name is copied to the file and then expanded.
    File zipFile = Settings.getRootFile (getArchiveName ());
    JarUtil.extract (zipFile.getName (), zipFile);
    JarUtil.unzip (zipFile.getName (), false);
    // On Windows the bundled service installer is copied as bin/prunsrv.exe and no shell scripts
    // are written; WindowsTools builds an install.bat later instead.
    if (SystemUtil.isWin ()) {
      JarUtil.extract (TOMCAT_SERVICE_INSTALLER,
          Settings.getRootFile (getServiceDir (), "bin", "prunsrv.exe"));
    } else {
      File serviceRunner = Settings.getRootFile (getServiceDir (), "bin", "jsvc");
      JarUtil.extract (OsTools.getOsScript (serviceRunner.getName ()), serviceRunner);
      // Without the u+x bit the start script could not launch the extracted jsvc runner.
      RunUtil.runProcess (FileUtil.CHMOD, "u+x", serviceRunner.getCanonicalPath ());

      // The same placeholder values fill both the start template and the stop template.
      Pair<String, String>[] vars = getVars ();
      Settings.extractConf (OsTools.getOsScript ("micro-service-start.sh"), getStartScript (), true, vars);
      Settings.extractConf (OsTools.getOsScript ("micro-service-stop.sh"), getStopScript (), true, vars);
    }
    // The installed-service record is written whether or not the service is then registered with
    // the OS.
    createInstalledService ();
    if(Settings.getInstance ().isInstallAsServices ()) {
        OsTools.createMicroService (this);
    }
  }
  
  /**
   * Resolves to <root>/<serviceDir>/config/server.properties.
   */
  protected File getPropertiesFile() {
    return FileUtil.file (Settings.getRootFile(getServiceDir()), "config", "server.properties");
  }

  protected abstract void createInstalledService () throws IOException, InterruptedException ;

  /**
   * Overload with no id, IP address or port and isRunning false, so the id is always read back
   * from the properties file.
   */
  public static void createInstalledServiceInfo(File dir, DbConnectionData remoteDbConnectionData, File propertiesFile, boolean selected, boolean min, String serviceAlias, boolean isMonitored) throws IOException,InterruptedException {
    createInstalledServiceInfo(dir, null, remoteDbConnectionData, propertiesFile, selected, min, serviceAlias, null, null, isMonitored, false);
  }
  public static void createInstalledServiceInfo(File dir, String id, DbConnectionData remoteDbConnectionData, File propertiesFile, boolean selected, boolean min, String serviceAlias, String ipAddress, String port, boolean isMonitored, boolean isRunning) throws IOException,InterruptedException {
    // The logback template goes next to the properties file before the properties are written.
    Settings.extractConfNoDelete("scripts/logback.groovy", FileUtil.file(propertiesFile.getParentFile(), "logback.groovy"), false);
    // writeConfigFile keeps any existing id or creates a new UUID, so reading the file just below
    // yields the id the service will run with.
    OsTools.writeConfigFile (propertiesFile, Settings.getServerProperties(), min);
    if(id == null) {
      id = Settings.getProperties(propertiesFile).getProperty(OsTools.ID);
    }
    // When the service is not selected, its config files are still written, but no JSON record is
    // made.
    if(selected) {
      InstalledService installedService =  new InstalledService(id, serviceAlias, ipAddress, SystemUtil.getHostname(), port, isMonitored, isRunning);
      // The record file is named after the alias: "auth" gives auth.json.
      createInstalledServiceInfo(dir,installedService, remoteDbConnectionData,serviceAlias + ".json");
    }
  }

  /**
   * The JSON is written locally first, and the remote insert happens only afterwards. Any failure,
   * including one from the remote insert, is rethrown unchecked with the filename in its message.
   */
  protected static void createInstalledServiceInfo (final File dir, final InstalledService installedService, final DbConnectionData remoteDbConnectionData, final String filename){
    final String json = installedService.toJson();
    try {
      writeDbJson(dir, INSTALLED_SERVICES_MONGO_COLLECTION, filename, json);
      // The null check comes first, so with no connection data the id is not added to the set, and
      // a later call that has connection data still inserts it; Set.add returns false for an id
      // already seen.
      if(remoteDbConnectionData != null && ALREADY_INSTALLED.add(installedService.getId()))
      {
        DbUtils.insertIntoCollection (remoteDbConnectionData, INSTALLED_SERVICES_MONGO_COLLECTION, json);
      }
    } catch (Throwable t) {
      throw new RuntimeException("Error installing " + filename + " service info. " + t.getMessage (), t);
    }
  }

  public static void writeDbJson (final File dir, final String collection, final String filename, final String json) throws IOException {
    // The target is dir/collection/filename, for example dir/installedServices/auth.json;
    // Files.write with no options creates or truncates it.
    final File serviceInfo = new File (new File (dir, collection), filename);
    FileUtil.mkdirs (serviceInfo.getParentFile ());
    Files.write (serviceInfo.toPath (), json.getBytes (StandardCharsets.UTF_8));
  }

  public File getStartScript () {
    return Settings.getRootFile (getServiceDir (), "bin", "start.sh");
  }

  public File getStopScript () {
    return Settings.getRootFile (getServiceDir (), "bin", "stop.sh");
  }

  public String getArchiveName () {
    return getName () + ".zip";
  }

  /**
   * The service_size placeholder uses the small-services size when isSmall is set. Otherwise it
   * uses the multi-server or single-server application size, depending on the configuration.
   */
  public Pair<String, String>[] getVars () {
    final Settings.ServerSize serverSize = Settings.getInstance ().getServerSize ();
    return new Pair []{
        new Pair ("{service_desc}", getServiceDesc ()),
        new Pair ("{service_dir}", getServiceDir ()),
        new Pair ("{service_alias}", getServiceAlias ()),
        new Pair ("{service_class}", getServiceClass ()),
        new Pair ("{service_size}", isSmall ? serverSize.getSmallServicesSize () :
            Settings.getInstance ().isMultiServerConfiguration () ?
                serverSize.getMultiServerApplicationServiceSize () :
                serverSize.getSingleServerApplicationServiceSize ()
        )
    };
  }

  public Object getServiceDesc () {
    return serviceDesc;
  }

  public String getServiceDir () {
    return dir;
  }
  
  public String getServiceAlias () {
    return serviceAlias;
  }

  private String getServiceClass () {
    return serviceClass;
  }
  
  @Override
  public boolean runInUpgradeMode () {
    return false;
  }
  
}
