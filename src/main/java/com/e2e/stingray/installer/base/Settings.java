package com.e2e.stingray.installer.base;

import com.e2e.stingray.core.data.util.PasswordUtils;
import com.e2e.stingray.installer.base.model.Port;
import com.e2e.stingray.installer.base.model.Property;
import com.e2e.stingray.installer.base.tasks.BaseInstallTask;
import com.e2e.stingray.installer.base.tasks.JreInstallTask;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.JarUtil;
import com.e2e.stingray.installer.base.util.MessageProvider;
import com.e2e.stingray.installer.base.util.Pair;
import com.e2e.stingray.installer.base.util.SystemUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Global settings container singleton.  Contains the target directory and root file structures.
 *
 */
public class Settings {
	
	public static final String CERTIFICATE_VALIDITY = "1096"; // ~3yrs
    public static final String CERTIFICATE_KEYPASS = "stingcert";
	public static final int CERTIFICATE_KEYSIZE = 2048;
	public static final String SERVER_PROPERTIES = "server.properties";
	public static final String LOGBACK_PROPERTIES = "logback.groovy";
    /** Archive location */
	public static String archive;
	public static File targetDir;
    private static Settings instance;
    private static String dbLocation = "";
    public static MessageProvider messageProvider;
    /** Default size is SIXTEEN_GB */
    private static ServerSize serverSize = ServerSize.SIXTEEN_GB;
    public static boolean ha;
    public static Integer dbServers;
    public static boolean primaryDb;
    public static boolean arbiter;
    public static String primaryHost;

    /**
     * The values are kept as strings and substituted verbatim into templates: the database size
     * for {mongo_size} and the server size for {server_size}.
     */
    public enum ServerSize {
		SIXTEEN_GB("server.memory.16","8192","1024", "2048", "3.5", "250"),
		THRITY_TWO_GB("server.memory.32","24576","2048", "4096", "7.5", "250");

		private String i18n;
        private String serverSize;
		private String singleServerApplicationServiceSize;
		private String multiServerApplicationServiceSize;
		private String databaseServiceSize;
		private String smallServiceSize;

		ServerSize(String i18n, String serverSize, String singleServerApplicationServiceSize, String multiServerApplicationServiceSize, String databaseServiceSize, String smallServiceSize) {
            this.i18n = i18n;
            this.serverSize = serverSize;
            this.singleServerApplicationServiceSize = singleServerApplicationServiceSize;
            this.multiServerApplicationServiceSize = multiServerApplicationServiceSize;
            this.databaseServiceSize = databaseServiceSize;
            this.smallServiceSize = smallServiceSize;
        }

        public String getI18n() {
            return i18n;
        }

        /** Server size value used for the {server_size} template replacement **/
        public String getServerSize(){
			return serverSize;
		}

		public String getSingleServerApplicationServiceSize(){
			return singleServerApplicationServiceSize;
		}

		public String getMultiServerApplicationServiceSize(){
			return multiServerApplicationServiceSize;
		}

		public String getDatabaseServiceSize(){
			return databaseServiceSize;
		}
		public String getSmallServicesSize(){
			return smallServiceSize;
		}

        @Override
        public String toString() {
            // The message provider must be set before any display, or this throws a
            // NullPointerException.
            return messageProvider.getMessage(i18n);
        }
    }

	public enum NumberDevices {
		LESS_THAN_500("number.devices.1"),
		BETWEEN_500_AND_10000("number.devices.2"),
		GREATER_THAN_10000("number.devices.3");

		private String i18n;

		NumberDevices(String i18n){
			this.i18n = i18n;
		}
		public String getI18n() {
			return i18n;
		}

		@Override
		public String toString() {
			return messageProvider.getMessage(i18n);
		}
	}

	public enum ServerType {
		PRIMARY_APPLICATION("l.primary.application"),
		SECONDARY_APPLICATION("l.secondary.application"),
		PRIMARY_DATABASE("l.primary.database"),
		SECONDARY_DATABASE("l.secondary.database"),
		ARBITER("l.arbiter");

		private String description;

		ServerType(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

    /** The directory chosen for the installation */
    private String directory = "";
	
	private boolean upgrade;

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private final Collection<String> errorMessages = new ArrayList<String>();
	private final List<String> configurableServices = new ArrayList<String>();
	private final List<BaseInstallTask> installTasks = new ArrayList<BaseInstallTask>();
    private String appServerName;
	/**
	 * Evaluated once when the singleton is created, whereas isInstallAsServices asks again on
	 * every call.
	 */
	private boolean startServer = SystemUtil.isUserAdmin();
	private boolean sslOnly = true;
	private Map<String, Port> ports;
	private boolean deployAsRoot = true;
	private final Map<String, Map<String, Property>> summaryEntries = new LinkedHashMap<String, Map<String, Property>>();
	private boolean isRedundantServers = false;
	private boolean multiServerConfiguration = false;
	private ServerType serverType = ServerType.PRIMARY_APPLICATION;
	private NumberDevices numberDevices = NumberDevices.LESS_THAN_500;
	private Set<String> installedServices = new HashSet<>();

	public void setNumberDevices(NumberDevices numberDevicesOption){
		numberDevices = numberDevicesOption;
	}

	public NumberDevices getNumberDevices(){
		return numberDevices;
	}

	private Settings() {

	}
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized Settings getInstance() {
		if (null == instance) {instance = new Settings();}
		return instance;
	}
	
	static void setArchive(String archive) {
		Settings.archive = archive;
	}

    private static void setTargetDir(File targetDir){
        Settings.targetDir = targetDir;
    }

	/**
     * Get a file from a path relative to the target directory
     * 
     * @param path The path
     * @return The file.
     */
    public static File getRootFile(String... path) {
        return new File(targetDir, FileUtil.path(path));
    }
    
    /**
     * Get the absolute path from a path relative to the target directory
     * 
     * @param path The path
     * @return The absolute path
     * @throws IOException If the absolute filename can not be determined
     */
    public static String getRootPath(String... path) throws IOException {
        return FileUtil.path(Settings.targetDir, FileUtil.path(path));
    }

    /**
     * Copy a template configuration file from the package to the given output file
     * replacing properties as we go.
     *
     * @param template The template name/location
     * @param file The output file
     * @param isBatch Whether the output file is made executable
     * @throws IOException 
     * @throws InterruptedException 
     */
    public static void extractConf(final String template, final File file, final boolean isBatch)
    										throws IOException, InterruptedException {
    	extractConf(template, file, isBatch, new Pair[0]);
    }

    /**
     * Copy a template configuration file from the package to the given output file
     * replacing properties as we go.
     *
     * @param template The template name/location
     * @param file The output file
     * @param isBatch Whether the output file is made executable
     * @param extraConfig Any extra replacements to be made
     * @throws IOException 
     * @throws InterruptedException 
     */
    @SafeVarargs
    public static void extractConf(final String template, final File file,  final boolean isBatch, 
								final Pair<String, String>... extraConfig) throws IOException, InterruptedException {
    	final File tempFile = extractConfNoDelete(template, file, isBatch, extraConfig);
        // The temp file is deleted only after extraction and copying have succeeded.
        FileUtil.delete(tempFile);
    }
    
    /**
     * Copy a template configuration file from the package to the given output file
     * replacing properties as we go.  This function returns the temporary file so that it may not be deleted.
     *
     * @param template The template name/location
     * @param file The output file
     * @param isBatch Whether the output file is made executable
     * @param extraConfig Any extra replacements to be made
     * @return The temporary file that was extracted
     * @throws IOException
     * @throws InterruptedException
     */
    @SafeVarargs
    public static File extractConfNoDelete(final String template, final File file, final boolean isBatch,
			            final Pair<String, String>... extraConfig) throws IOException, InterruptedException {
        // Copy the template from the package and write the actual file for the service ..
        final File tempFile = File.createTempFile(template, ".tmp");
        // The template name is also the temp file prefix, and File.createTempFile rejects a prefix
        // shorter than three characters.
        final File tempConf = JarUtil.extract(template, tempFile);
        replacePaths(tempConf, extraConfig);
        // The parent directories are created first so that the copy works for a fresh install
        // tree.
        FileUtil.mkdirs(file.getParentFile());
        FileUtil.copy(tempConf, file);

        // Make the file executable if necessary
        if (isBatch) {FileUtil.setExecutable(file);}
        // The file from createTempFile is returned, not the one JarUtil.extract returns; this is
        // the one extractConf deletes.
        return tempFile;
    }
    
    /**
     * Copy a template configuration file from the package to the given
     * output file replacing properties as we go and setting POSIX permissions.
     *
     * @param template The template name/location
     * @param file The output file
     * @param perms The POSIX file permissions
     * @param extraConfig Any extra replacements to be made
     * @throws IOException
     * @throws InterruptedException
     */
    public static void extractConf(final String template, final File file, final Set<PosixFilePermission> perms, 
    								final Pair<String, String>... extraConfig) throws IOException, InterruptedException {
    	// No executable flag is set here; the permissions are applied after the copy and so decide
    	// the final mode.
    	extractConf(template, file, false, extraConfig);
        FileUtil.setPosixPermissions(file, perms);
    }
    
	/**
     * Replace all relevant property related replacements in the given configuration file
     *
     * @param file The configuration file
     * @param extraConfig Any extra replacements to be made
     * @throws IOException
     */
    @SafeVarargs
	public static void replacePaths(final File file, final Pair<String, String>... extraConfig) throws IOException {
    	// Requires targetDir to be set and the JRE locations to be resolvable, because every line
    	// is substituted with these values.
    	String installationPath = Settings.targetDir.getCanonicalPath();
        final String username = System.getProperty("user.name");
        final String javaHome = JreInstallTask.getJavaHome();
        final String jvmPath = JreInstallTask.getJvmFile().getCanonicalPath();

        final List<String> lines = new ArrayList<String>();
        // The whole file is read into memory before anything is written, because the output goes
        // back to the same file.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
        	for (String line; (line=reader.readLine()) != null;) {
        		// The fixed placeholders are replaced first, then the extra pairs in the order
        		// given. An extra pair therefore sees text that is already substituted and cannot
        		// override a fixed placeholder, and each pair sees the results of the ones before
        		// it.
        		line = line.replace("{prefix}", Installer.SERVICE_PREFIX)
                           .replace("{install_path}", installationPath)
                           .replace("{username}", username)
                           .replace("{java_home}", javaHome)
                           .replace("{jvm_path}", jvmPath)
						   .replace("{mongo_size}", Settings.getInstance().getServerSize().getDatabaseServiceSize())
						   .replace("{server_size}", Settings.getInstance().getServerSize().getServerSize());
                for (final Pair<String, String> replacement : extraConfig) {
                	line = line.replace(replacement.getFirst(), replacement.getSecond());
                }
                
                lines.add(line);
			}
        }
        
        // Lines are rejoined with the platform line separator and a trailing separator is always
        // added, so the original line endings are not kept. The output is always UTF-8.
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Get the path of a Unix script.
     * 
     * @param name The name of the script
     * @return The path to use
     */
    public static String getUnixScript(final String name) {
        return FileUtil.path("scripts", "unix", name);
    }

    /**
     * Get the default installation directory.
     * 
     * You need to have write permissions to be allowed here
     * 
     * @return The default installation directory
     */
    public static File getDefaultInstallDir() {
        // On Windows, a home directory on drive C: collapses to C:\ while a home on another drive
        // is kept. Elsewhere /opt is used only if it is writable, otherwise the home directory. If
        // there is no home directory, the current directory is used.
        String installHome = System.getProperty("user.home");
        if(SystemUtil.isWin()) {
        	if (installHome!=null && installHome.startsWith("C:\\")) {
        		installHome = "C:\\";
        	}
        }
        else {
        	if (new File("/opt").canWrite()) {
            	installHome = "/opt";
	        }
        }
        
        return new File(installHome!=null? installHome : ".");
    }    

    /**
     * Get the current server.properties file
     * 
     * @return The server.properties file
     */
    public static File getServerPropertiesFile() {
    	return getRootFile("config", SERVER_PROPERTIES);
    }
    
    /**
     * Read the current server.properties file in the product location
     * This can be used to check the existing installed properties connected to it
     * 
     * @return Return the property object with values populated based on what is in the file / location
     * @throws IOException
     */
    public static Properties getServerProperties() throws IOException {
    	return getProperties(getServerPropertiesFile());
    }    
    
    /**
     * Read the given properties file to a properties object, decoding passwords etc
     * 
     * @return Return the property object with values populated based on what is in the file / location
     * @throws IOException
     */
    public static Properties getProperties(final File file) throws IOException {
        // A missing file yields an empty Properties object rather than an error.
        final Properties props = new Properties();
        if (file.isFile()) {
            props.load(new StringReader(FileUtil.readFileFully(file).replace("\\", "\\\\")));
        }
        
        // The mongo.db.password property uses a '#' prefix to denote an encoded password
        final String password = props.getProperty("mongo.db.password");
        // The prefix is stripped and the value decoded in place, so callers only ever see the
        // decoded password. A value without '#' is returned unchanged.
        if (null != password && password.startsWith("#")) {
            props.setProperty("mongo.db.password", PasswordUtils.decode(password.substring(1)));
        }
        
        return props;
    }

    /**
     * A listener for changes to this settings class instance
     *
     * @param listener The change listener
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * The directory chosen for the installation.
     * 
     * @return The path
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Set the directory chosen for the installation. The target directory is this directory, with the
     * company and install directory names appended unless the path already ends with them or contains "apache".
     * 
     * @param directory The path
     */
    public void setDirectory(final String directory) {
    	// The target directory is recomputed on every call, even when the value is unchanged. The
    	// "directory" event is not fired when the old and new strings are equal.
    	final String oldValue = this.directory;
        this.directory = directory;
		final String path = FileUtil.path(messageProvider.getMessage("product.company"), messageProvider.getMessage("install.directory"));

		// Each backslash in the company/install-directory path becomes a group matching either a
		// backslash or a forward slash, so a Windows-style suffix is recognised whichever
		// separator the user typed. The whole directory string must match: anything before, then
		// the suffix, then the end of the string or the trailing group.
		final Matcher pathCheckRegex = Pattern.compile(".*" + path.replaceAll("\\\\", "(\\\\\\\\|\\\\/)") + "(\\\\|$|/)").matcher(directory);
		// A directory that already ends with the suffix, or contains "apache" anywhere, is used as
		// the target as is. Otherwise the suffix is appended, so "/opt" becomes
		// "/opt/<company>/<install directory>".
		setTargetDir((pathCheckRegex.matches() || directory.contains("apache")) ? new File(directory) : new File(directory, path));
        pcs.firePropertyChange("directory", oldValue, directory);
    }

	/**
	 * The duplicate check goes by assignability. A task is rejected if any existing task is an
	 * instance of its class, including a subclass. A subclass task is still accepted when only its
	 * superclass is registered, and after that getTask on the superclass throws.
	 */
	public void addTask(final BaseInstallTask installTask, final boolean ignoreError) {
		if (!isTask(installTask.getClass())) {
			installTasks.add(installTask);
		} else if (!ignoreError) {throw new IllegalStateException("Task with name " + installTask + " already exists");}
	}

    private <T extends BaseInstallTask> boolean isTask(final Class<T> type){
		return getOptionalTask(type)!=null;
	}

    @Nonnull
	public <T extends BaseInstallTask> T getTaskByName(final String name) {
		for (final BaseInstallTask task : installTasks) {
			// The first task with that name wins. The cast is unchecked, so a wrong type only
			// fails at the caller's assignment.
			if (name.equals(task.getName())) {return (T)task;}
		}
		
		throw new IllegalStateException("Task not found: " + name);
	}
	
    @Nonnull
	public <T extends BaseInstallTask> T getTask(final Class<T> type){
		// Exactly one matching task is required. Both none and several throw, and subclasses count
		// as matches.
		final List<T> tasks = getTasks(type);
		if (tasks.size() != 1) {throw new IllegalStateException("Found " + tasks.size() + " instances of " + type.getSimpleName());}
		return tasks.get(0);
	}
    
	@CheckForNull
	public <T extends BaseInstallTask> T getOptionalTask(final Class<T> type) {
		// None returns null and several throw, so this cannot be used for a type that is
		// legitimately registered more than once.
		final List<T> tasks = getTasks(type);
		if (tasks.size()>1) {throw new IllegalStateException("Found " + tasks.size() + " instances of " + type.getSimpleName());}
		return !tasks.isEmpty()? tasks.get(0) : null;
	}

    @Nonnull
	@SuppressWarnings("unchecked")
	public <T extends BaseInstallTask> List<T> getTasks(final Class<T> type, final Set<Class<? extends BaseInstallTask>> except){
		final List<T> tasks = new ArrayList<>();
		for (final BaseInstallTask task : installTasks){
			// Exclusion compares exact classes, while inclusion accepts subclasses. A subclass of
			// an excluded class is still returned.
			if (!except.contains(task.getClass()) && type.isAssignableFrom(task.getClass())) {tasks.add((T)task);}
		}
		
		return tasks;
	}
	
    @Nonnull
	@SuppressWarnings("unchecked")
	public <T extends BaseInstallTask> List<T> getTasks(final Class<T> type){
		final List<T> tasks = new ArrayList<>();
		for (final BaseInstallTask task : installTasks){
			if (type.isAssignableFrom(task.getClass())) {tasks.add((T)task);}
		}
		
		return tasks;
	}

	public List<BaseInstallTask> getTasks() {
		// This is a read-only view of the live list, so later added tasks show up in it.
		return Collections.unmodifiableList(installTasks);
	}
	
	public Collection<String> getErrorMessages() {
		return Collections.unmodifiableCollection(errorMessages);
	}
	
	public boolean isError() {
		return !errorMessages.isEmpty();
	}
	
	public void addErrorMessage(final String errorMessage) {
		errorMessages.add(errorMessage);
        // An old value of null means the event always fires, even though the same collection is
        // passed as the new value each time.
        pcs.firePropertyChange("errorMessages", null, errorMessages);
	}

	/**
	 * Unlike getTasks, this returns the mutable list itself.
	 */
	public List<String> getConfigurableServices() {
		return configurableServices;
	}

	/**
	 * Whether to start the server at the end of the installation. The default is
	 * true for an administrator user, and false for a non-administrator.
	 * 
	 * @return Whether to start the server at the end of the installation or not
	 */
	public boolean isStartServer() {
		return startServer;
	}
	
	/**
	 * Whether to start the server at the end of the installation. The default is
	 * true for an administrator user, and false for a non-administrator.
	 * @param start Whether to start the server at the end of the installation or not.
	 */
	public void setStartServer(final boolean start) {
		startServer = start;
	}
	
	public Map<String, Port> getPorts() {
		// The defaults are created lazily in insertion order. Setting the map to null restores
		// them on the next call.
		if (null == ports)
		{
			ports = new LinkedHashMap<String, Port>();
			ports.put("ports.http", new Port("ports.http", 8080));
			ports.put("ports.https", new Port("ports.https", 8443));
			ports.put("ports.ajp", new Port("ports.ajp", 8009));
			ports.put("ports.shutdown", new Port("ports.shutdown", 8005));
			ports.put("ports.mqtt", new Port("ports.mqtt", 1883));
			ports.put("data.port", new Port("data.port", 25017));
		}
		
		return ports;
	}

	public void setPorts(final Map<String, Port> ports) {
		this.ports = ports;
	}

	public void setPort(final String key, final int port) {
		// An unknown key gives a NullPointerException; only keys already in the map can be set.
		final Port p = getPorts().get(key);
		p.setPort(port);
		p.setChanged(true);
	}

	public Port getPort(final String key) {
		return getPorts().get(key);
	}
    
	public boolean isUpgrade() {
		return upgrade;
	}
	
	public void setUpgrade(final boolean upgrade) {
		this.upgrade = upgrade;
	}

    public static void setDbLocation(String dbLocation) {
        Settings.dbLocation = dbLocation;
    }

    public static String getDbLocation() {
        return dbLocation;
    }

	public boolean isDeployAsRoot() {
		return deployAsRoot;
	}

	void setDeployAsRoot(final boolean deployAsRoot) {
		this.deployAsRoot = deployAsRoot;
	}

	public boolean isInstallAsServices(){
		return SystemUtil.isUserAdmin();
	}

	void setAppServerName(final String appServerName) {
		this.appServerName = appServerName;
	}
	
	public String getAppServerName() {
		return appServerName;
	}

	public void addSummaryEntry(final String summaryHeaderKey, final Property prop) {

		// Entries are keyed by the translated header and property texts, not by their message
		// keys. Re-adding a property with the same translated name replaces it but keeps its
		// position.
		final String sumHeaderName = messageProvider.getMessage(summaryHeaderKey);
		Map<String, Property> entries = summaryEntries.get(sumHeaderName);
		if (entries == null) {
			entries = new LinkedHashMap<String, Property>();
			summaryEntries.put(sumHeaderName, entries);
		}
		
		entries.put(messageProvider.getMessage(prop.getName()), prop);
	}
	
	/**
	 * This takes the translated header name, unlike addSummaryEntry, which takes the message key.
	 */
	public void removeSummaryEntry(final String sumHeaderName, final Property prop) {
		final Map<String, Property> entries = summaryEntries.get(sumHeaderName);
		if (entries != null) {
			entries.remove(messageProvider.getMessage(prop.getName()));
		}
	}
	
	/**
	 * The header must be the translated text. An unknown header gives an empty list.
	 */
	public List<String> getSummaryEntries(final String summaryHeader){
		final Map<String, Property> values = summaryEntries.get(summaryHeader);
		final List<String> summary = new ArrayList<String>();
		
		if (null != values) {
			for (final Map.Entry<String, Property> props : values.entrySet()) {
				summary.add(props.getKey() + " " + props.getValue().getDisplayValue());
			}
		}

		return summary;
	}

	public void setSslOnly(final boolean sslOnly){
		this.sslOnly = sslOnly;
	}

	public boolean isSslOnly(){
		return sslOnly;
	}

	public boolean isRedundantServers() {
		return isRedundantServers;
	}

	public void setRedundantServers(boolean isRedundantServers) {
		this.isRedundantServers = isRedundantServers;
	}

	public ServerType getServerType() {
		return serverType;
	}

	public void setServerType(ServerType type){
		this.serverType = type;
	}

	/**
	 * In a single-server install everything is installed here. Otherwise only the primary and
	 * secondary application types get the server.
	 */
	public boolean isServerInstall(){
		if(!multiServerConfiguration && !isRedundantServers){
			return true;
		}
		return serverType.equals(ServerType.PRIMARY_APPLICATION) || serverType.equals(ServerType.SECONDARY_APPLICATION);
	}

	/**
	 * Without multi-server configuration the database is always installed, even with redundancy.
	 * With multi-server configuration but no redundancy, only the primary database type gets it.
	 * With both, every type except the secondary application gets it.
	 */
	public boolean isDatabaseInstall(){
		if(!multiServerConfiguration) return true;
		if(!isRedundantServers) {
			return serverType.equals(ServerType.PRIMARY_DATABASE);
		} else {
			return !serverType.equals(ServerType.SECONDARY_APPLICATION);
		}
	}

	/**
	 * Without multi-server configuration, the primary application host also holds the primary
	 * database.
	 */
	public boolean isPrimaryDatabaseInstall(){
		if(!multiServerConfiguration) return serverType.equals(ServerType.PRIMARY_APPLICATION);
		return serverType.equals(ServerType.PRIMARY_DATABASE);
	}

	public boolean isSecondaryDatabaseInstall(){
		if(multiServerConfiguration){
			return serverType.equals(ServerType.SECONDARY_DATABASE) || serverType.equals(ServerType.ARBITER);
		}
		return false;
	}

	public boolean isSingleServerInstall(){
		return !isRedundantServers() && !multiServerConfiguration;
	}

	public boolean isMultiServerInstall(){
		return isRedundantServers || multiServerConfiguration;
	}

    /**
     * With redundancy but no multi-server configuration, only the ARBITER type is the arbiter.
     * With both, the primary application host plays that role.
     */
    public boolean isArbiter(){
        if(isRedundantServers) {
        	if(!multiServerConfiguration){
            	return serverType.equals(ServerType.ARBITER);
        	}
        	return serverType.equals(ServerType.PRIMARY_APPLICATION);
		} else {
        	return false;
		}
	}

	public Set<String> getInstalledServices() {
		return installedServices;
	}

	public void setMultiServerConfiguration(boolean multiServer){
		multiServerConfiguration = multiServer;
	}

	public boolean isMultiServerConfiguration(){
		return multiServerConfiguration;
	}

	public ServerSize getServerSize(){
		return serverSize;
	}
	public void setServerSize(ServerSize serverMemory){
        serverSize = serverMemory;
    }
}
