/*
 * Runs a command-line install of the services described in a services.xml file. main turns on CLI
 * mode, and init parses the arguments through parseCommandLine. install then loads the service
 * tasks into the shared Settings registry, hands each NAME=VALUE pair to the tasks that declare
 * that property, runs the selected tasks and records the result in the target folder. The
 * properties map is filled during init and read during install, so init has to succeed first.
 */
package com.e2e.stingray.example;

import com.e2e.stingray.installer.base.CommandLineInstallerBase;
import com.e2e.stingray.installer.base.Installer;
import com.e2e.stingray.installer.base.ServiceHelper;
import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.model.InstalledService;
import com.e2e.stingray.installer.base.tasks.BaseInstallTask;
import com.e2e.stingray.installer.base.util.MessageProvider;
import com.e2e.stingray.installer.base.util.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An installer built on the base library: installs the services of services.xml under the folder
 * given with -t, with NAME=VALUE service properties.
 */
public class ExampleInstaller extends CommandLineInstallerBase {
    /**
     * Read twice by install: once to build the tasks, then copied unchanged into the target
     * folder.
     */
    private final File servicesXml;
    /**
     * Insertion-ordered, so properties are applied in the order given; a repeated name keeps its
     * first position but takes the last value.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    ExampleInstaller(File servicesXml) {
        super(new MessageProvider("com.e2e.stingray.example.exampleBundle"), Arrays.asList("usage.target", "usage.property"));
        this.servicesXml = servicesXml;
    }

    public static void main(String[] args) throws Exception {
        Installer.isCli = true;
        ExampleInstaller installer = new ExampleInstaller(new File(System.getProperty("services.xml", "examples/services.xml")));
        if (!installer.init(Installer.processArgs(args))) {
            System.exit(1);
        }
        installer.install();
    }

    @Override
    protected boolean parseCommandLine(List<String> args) {
        // The index is an AtomicInteger so that getParamValue can move it past the value it reads.
        for (AtomicInteger i = new AtomicInteger(); i.get() < args.size(); i.incrementAndGet()) {
            String arg = args.get(i.get());
            if ("-t".equals(arg)) {
                targetFolder = Installer.getParamValue(args, i);
            } else if (arg.contains("=")) {
                // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c".
                properties.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                printMessageAndUsage("Unknown option " + arg);
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isUserValid() {
        return false;
    }

    @Override
    protected void install() throws Exception {
        try (FileInputStream in = new FileInputStream(servicesXml)) {
            ServiceHelper.loadServicesConfig(ServiceHelper.getServicesConfig(in), false, messageProvider);
        }
        for (Map.Entry<String, String> property : properties.entrySet()) {
            // A name that no task declares is ignored without a message.
            for (BaseInstallTask task : Settings.getInstance().getTasks()) {
                if (task.getCommandLineProperties().stream().anyMatch(p -> p.getName().equals(property.getKey()))) {
                    task.setProperty(property.getKey(), property.getValue());
                }
            }
        }
        for (BaseInstallTask task : Settings.getInstance().getTasks()) {
            if (task.isSelected()) {
                System.out.println("Installing " + task.getName());
                task.run();
            }
        }
        // The copy comes first because updateServicesFile edits the services.xml under the target
        // folder, as ServiceHelperTest checks.
        File installed = Settings.getRootFile(ServiceHelper.SERVICES_XML);
        Files.copy(servicesXml.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ServiceHelper.updateServicesFile(new InstalledService("example", "example", SystemUtil.getHostIp(),
                SystemUtil.getHostname(), Settings.targetDir.getPath(), "8443", true, null, false, false));
        System.out.println("Installed into " + Settings.targetDir);
    }
}
