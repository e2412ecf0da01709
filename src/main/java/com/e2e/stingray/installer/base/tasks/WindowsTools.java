/*
 * Wraps the Windows sc and net commands to query, stop and delete services, and registers a
 * micro-service. Registration first removes any service with the same alias and waits up to 60
 * seconds for it to go. It then writes install.bat from a template with the task's variables and
 * runs it. Finally it runs updateRecovery.bat with the alias as its argument.
 */
package com.e2e.stingray.installer.base.tasks;

import com.e2e.stingray.installer.base.Installer;
import com.e2e.stingray.installer.base.Logger;
import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.Predicate;
import com.e2e.stingray.installer.base.util.RunUtil;
import com.e2e.stingray.installer.base.util.StringUtil;

import java.io.File;
import java.io.IOException;

public class WindowsTools {

  public static final String JAVA_MIN_HEAP = "1536";

  public static String serviceController (final String action, final String service) throws InterruptedException {
    Logger.debug("> ServiceController " + action + " " + service);
    return RunUtil.runQuietly("sc", action, service);
  }

  public static String serviceAction (final String action, final String service) throws InterruptedException {
    Logger.debug("> Service " + action + " " + service);
    return RunUtil.runQuietly("net", action, service);
  }

  public static boolean isServiceInstalled(final String serviceName) {
    try {
      final String result = serviceController("query", serviceName);
      // A service counts as installed when the sc query output is not empty and contains the
      // service name.
      return !StringUtil.isNullOrEmpty(result) && result.contains(serviceName);
    } catch (InterruptedException e) {
      // The interrupt flag is restored before an unchecked exception is thrown.
      Thread.currentThread().interrupt();
      throw new RuntimeException("Error checking if service is installed: " + serviceName);
    }
  }

  public static void deleteService(final String serviceName) throws InterruptedException
  {
    Logger.debug("Stopping and deleting service " + serviceName);
    // The output of both stop and delete is ignored; success is judged only by the polling below.
    serviceController("stop", serviceName);
    serviceController("delete", serviceName);

    Predicate<Void> serviceRemoved = new Predicate<Void>()
    {
      @Override
      public boolean test(final Void aVoid)
      {
        return !isServiceInstalled(serviceName);
      }
    };

    // Polls until a query no longer finds the service, or throws with this message after 60000
    // milliseconds.
    Installer.waitUntilOrThrow(serviceRemoved, 60_000L, "Timeout, service did not delete " + serviceName);
  }

  public static void createMicroService (MicroServiceBaseInstallTask microService) throws InterruptedException, IOException {
    // Runs on every install, so reinstalling replaces an existing service with the same alias.
    deleteService(microService.getServiceAlias());

    Logger.debug ("Installing " + microService.getServiceDesc() + " as a Windows Service");
    final File installer = Settings.getRootFile (microService.getServiceDir (), "bin", "install.bat");
    // Filled with the same placeholder values used for the Unix start and stop scripts.
    Settings.extractConf (OsTools.getOsScript ("micro-service-template.bat"), installer, false, microService.getVars ());
    RunUtil.runProcess (installer.getCanonicalPath ());
    final File serviceBin = Settings.getRootFile (microService.getServiceDir (), "bin");
    Settings.extractConf (OsTools.getOsScript ("updateRecovery.bat"), Settings.getRootFile (microService.getServiceDir (), "bin", "updateRecovery.bat"), true);
    // The alias is passed to updateRecovery.bat, which was extracted just above into the service's
    // bin folder.
    RunUtil.runProcess (serviceBin, FileUtil.path (serviceBin, "updateRecovery.bat"), microService.getServiceAlias ());
  }
}
