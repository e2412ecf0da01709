/*
 * Shared installer core: the constructor creates the MessageProvider and shares it with Settings,
 * processArgs strips global flags before a subclass parses the rest, init checks the running jar
 * and records it as the archive, and configureTargetDir decides whether the target is an upgrade
 * and where the database lives. The other static helpers load services.xml, format stack traces
 * and poll a condition with a timeout. State is shared through static fields here and in Settings.
 */
package com.e2e.stingray.installer.base;

import com.e2e.stingray.installer.base.util.Assert;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.MessageProvider;
import com.e2e.stingray.installer.base.util.Predicate;
import com.e2e.stingray.installer.base.util.RunUtil;
import com.e2e.stingray.installer.base.views.ErrorMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.CheckForNull;

public abstract class Installer {
    public static final String MIN_PROFILE_MEMORY = "1536";
    /**
     * Set by -prefix= or -p= in processArgs.
     */
    public static String SERVICE_PREFIX = "sting";
    public static MessageProvider messageProvider;
    public static boolean isCli;
    
    protected Installer(String messageLocation) {
        messageProvider = new MessageProvider(messageLocation);
        
    	Settings.messageProvider = messageProvider;
    }

    abstract public void addInstallTasks();
	
    public static List<String> processArgs(String[] args_arr) {
        
        List<String> args = new ArrayList<String>(Arrays.asList(args_arr));
    	for (Iterator<String> iter = args.iterator(); iter.hasNext(); ) {
            String arg = iter.next();
            // Recognised flags are removed through the iterator, so the returned list holds only
            // arguments for the subclass parser.
            if ("-debug".equals(arg) || "-d".equals(arg)) {
                Logger.DEBUG = true;
                iter.remove();
            } else if ("-oldpw".equals(arg)) {
                // Replaces the random startup password with a fixed one and makes getDefaultPw
                // return it.
                DbJsonImport.setDbPass("stingray");
                DbJsonImport.useOldPw(true);
                iter.remove();
            } else if (arg.startsWith("-prefix=") || arg.startsWith("-p=")) {
                // Takes everything after the first =, so -p=abc sets the prefix to abc.
                SERVICE_PREFIX = arg.substring(arg.indexOf('=')+1);
                iter.remove();
            }
    	}
        Logger.debug(System.getProperties().toString());
        return args;
    }

    @CheckForNull
    public static String getParamValue(List<String> args, AtomicInteger i) {
        // Reads the value after the flag at index i and advances i to it. Example: args [-t, /opt]
        // with i = 0 gives /opt and leaves i = 1; called again with i = 1 there is no next
        // element, so null is returned and i stays 1.
        return args.size() > i.get() + 1 ? args.get(i.incrementAndGet()) : null;
    }

    public static void configureTargetDir() throws IOException, IllegalArgumentException {
        File servicesFile = FileUtil.file(Settings.targetDir, "services.xml");
        // A path containing apache or an existing services.xml marks an upgrade.
        boolean isUpgrade = Settings.targetDir.getAbsolutePath().contains("apache") || servicesFile.exists();
        Logger.debug("Setting upgrade to " + isUpgrade + ", " +
                (isUpgrade ? "found " : "didn't find ") + servicesFile.getCanonicalPath());
        // Refuses a fresh install into an existing directory that already holds a cartridge entry.
        if (Settings.targetDir.exists() && !isUpgrade && FileUtil.file(Settings.targetDir, "cartridge").exists()) {
            throw new IllegalArgumentException("Directory " + Settings.targetDir.getCanonicalPath() + " already contains an incompatible installation");
        }

        Settings.getInstance().setUpgrade(isUpgrade);
        Settings.setDbLocation(FileUtil.path(Settings.targetDir, DbJsonImport.NAME));
    }
    
	public static void loadServicesConfig() throws IOException {
    	File servicesFile = FileUtil.file(Settings.targetDir, "services.xml");
    	if (servicesFile.exists()) {
    	    boolean isReadable = servicesFile.canRead();
    	    Logger.debug("User " + (isReadable ? "can" : "can't") + " read from " + servicesFile.getCanonicalPath());
    	    if (!isReadable) {
                throw new IllegalArgumentException(Settings.messageProvider.getMessage("directory.permissions",
                        servicesFile.getParentFile().getCanonicalPath(), Settings.messageProvider.getMessage("installer.invalidPermissions.nix")));
    	    }
	        try (FileInputStream is = new FileInputStream(servicesFile)) {
	            // The with-resources block closes the stream even if parsing throws.
	            ServiceHelper.loadServicesConfig(ServiceHelper.getServicesConfig(is), true, Settings.messageProvider);
	        }
    	}
	}

	protected void init() {
	    try {
            String jar = System.getProperty("home_jar");
            // The home_jar property overrides the code-source location of the running class.
            String home = jar != null ? jar : getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File mainJar = FileUtil.file(home);
    	    if (!mainJar.exists()) {
    	        ErrorMessage.showErrorAndExit("File " + home + " not found");
    	    }

    	    if (!isJarFileValid(mainJar)) {
    	        ErrorMessage.showErrorAndExit("Installer download is incomplete or corrupt, please redownload");
    	    }
            
    	    Settings.setArchive(home);
        } catch (URISyntaxException e) {
            ErrorMessage.showErrorAndExit("Error parsing home jar path, please set home_jar variable");
        }
    } 
    
	private boolean isJarFileValid(File file) {
	    try (final ZipFile zipfile = new ZipFile(file)) {
	        final StringBuilder buff = new StringBuilder();
	        for (final ZipEntry elem: Collections.list(zipfile.entries())) {
	            // Reading each entry's name, compressed size and CRC walks the whole zip
	            // directory; the buffer keeps only the last entry, so the result is true when the
	            // archive opens and has at least one entry.
	            buff.replace(0, buff.length(), elem.getName())
	                .append(elem.getCompressedSize())
	                .append(elem.getCrc());
	        }
	        return 0 != buff.length();	        
	    } catch (Throwable e) {
	        Logger.debug("Invalid jar " + file.getName(), e);
	        return false;
	    }
	}


    public static String createErrorMessage(Throwable t) {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    t.printStackTrace(new PrintStream(out));
	    String msg = out.toString();
    	Logger.debug(msg);
	    return msg;
	}

    public static void waitUntilOrThrow(Predicate<Void> predicate, long timeout, String message) throws InterruptedException {
        final long start = System.currentTimeMillis();
        // Polls every RunUtil.QUICK_PAUSE until the predicate holds or timeout milliseconds pass;
        // the final test decides, so a condition met just after the deadline still passes.
        while (!predicate.test(null) && System.currentTimeMillis() < start + timeout) {
            Thread.sleep(RunUtil.QUICK_PAUSE);
        }
        Assert.isTrue(predicate.test(null), message);
    }
}
