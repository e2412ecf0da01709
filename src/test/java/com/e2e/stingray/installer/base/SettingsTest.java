/*
 * Checks the shared Settings singleton: micro-service selection through command-line properties,
 * the task registry, and the server roles derived from server type and the multi-server and
 * redundancy flags. It also covers ports, summary entries and service sizes. All tests work on the
 * one instance from getInstance.
 */
package com.e2e.stingray.installer.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e2e.stingray.installer.base.Settings.ServerSize;
import com.e2e.stingray.installer.base.Settings.ServerType;
import com.e2e.stingray.installer.base.model.Property;
import com.e2e.stingray.installer.base.tasks.BaseInstallTask;
import com.e2e.stingray.installer.base.tasks.JreInstallTask;
import com.e2e.stingray.installer.base.tasks.MicroServiceBaseInstallTask;
import com.e2e.stingray.installer.base.tasks.MicroServicesInstallTaskBase;
import com.e2e.stingray.installer.base.util.MessageProvider;
import com.e2e.stingray.installer.base.util.Pair;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest {
    private final Settings settings = Settings.getInstance();

    /**
     * A micro-service task that passes its name for the first four constructor arguments; small
     * marks the small size checked in portsSummaryAndServerSize.
     */
    static class Micro extends MicroServiceBaseInstallTask {
        Micro(String name, boolean small) {
            super(name, name, name, name, "com.example.Main", false, small);
        }

        @Override
        protected void createInstalledService() {
        }
    }

    static class OtherMicro extends Micro {
        OtherMicro(String name) {
            super(name, true);
        }
    }

    /**
     * A task with no work; Step and SubStep make two registry entries that a lookup by Step
     * matches.
     */
    static class Step extends BaseInstallTask {
        Step() {
            super("step");
        }

        @Override
        protected void doIt() {
        }

        @Override
        public boolean runInUpgradeMode() {
            return false;
        }
    }

    static class SubStep extends Step {
    }

    @Before
    public void messages() {
        Settings.messageProvider = new MessageProvider("com.e2e.stingray.installer.installerBundle");
    }

    @Test
    public void microServicesAreSelectedThroughTheirProperties() {
        Micro a = new Micro("micro-a", false);
        OtherMicro b = new OtherMicro("micro-b");
        settings.addTask(a, false);
        settings.addTask(b, false);
        // Built from an empty service element, so its properties come from the registered
        // micro-service tasks alone.
        MicroServicesInstallTaskBase all = new MicroServicesInstallTaskBase(Settings.messageProvider,
                ServiceHelper.getServicesConfig(new ByteArrayInputStream("<service/>".getBytes())).getDocumentElement()) {
        };
        List<String> names = new ArrayList<>();
        for (Property p : all.getCommandLineProperties()) {
            names.add(p.getName() + "=" + p.getValue());
        }
        // One property per registered micro-service, in registration order, each true at first.
        assertEquals("[micro-a=true, micro-b=true]", names.toString());
        all.setProperty("micro-a", "true");
        // Setting a name to false deselects that task, and true keeps it selected.
        all.setProperty("micro-b", "false");
        assertTrue(a.isSelected());
        assertFalse(b.isSelected());
    }

    @Test
    public void taskRegistryFindsExactlyOne() {
        settings.addTask(new JreInstallTask(), false);
        // Added again with true, the task does not make a second entry; added with false, it
        // throws.
        settings.addTask(new JreInstallTask(), true);
        assertEquals(1, settings.getTasks(JreInstallTask.class).size());
        assertEquals(JreInstallTask.class, settings.getTaskByName("jre-install").getClass());
        try {
            settings.addTask(new JreInstallTask(), false);
            throw new AssertionError("duplicate task accepted");
        } catch (IllegalStateException expected) {
            // only one of each task
        }
        settings.addTask(new Step(), false);
        settings.addTask(new SubStep(), false);
        try {
            // SubStep is also a Step, so two registered tasks match and getTask refuses to choose.
            settings.getTask(Step.class);
            throw new AssertionError("two matching tasks accepted");
        } catch (IllegalStateException expected) {
            // a subclass counts as a match
        }
    }

    /**
     * Encodes the five role checks as one letter each (S server, D database, P primary database, 2
     * secondary database, A arbiter), with - for false.
     */
    private String roles(ServerType type) {
        settings.setServerType(type);
        return (settings.isServerInstall() ? "S" : "-") + (settings.isDatabaseInstall() ? "D" : "-")
                + (settings.isPrimaryDatabaseInstall() ? "P" : "-") + (settings.isSecondaryDatabaseInstall() ? "2" : "-")
                + (settings.isArbiter() ? "A" : "-");
    }

    private String allRoles(boolean multi, boolean redundant) {
        settings.setMultiServerConfiguration(multi);
        settings.setRedundantServers(redundant);
        StringBuilder all = new StringBuilder();
        for (ServerType type : ServerType.values()) {
            all.append(roles(type)).append(' ');
        }
        return all.toString().trim();
    }

    @Test
    public void rolesFollowServerTypeRedundancyAndMultiServer() {
        // PRIMARY_APPLICATION SECONDARY_APPLICATION PRIMARY_DATABASE SECONDARY_DATABASE ARBITER
        assertEquals("SDP-- SD--- SD--- SD--- SD---", allRoles(false, false));
        assertTrue(settings.isSingleServerInstall());
        assertEquals("SDP-- SD--- -D--- -D--- -D--A", allRoles(false, true));
        // Multi-server without redundancy: both application types are servers only, the primary
        // database type is the primary, and the secondary database and arbiter types are both
        // secondary databases.
        assertEquals("S---- S---- -DP-- ---2- ---2-", allRoles(true, false));
        // With both flags, the primary application also holds a database and the arbiter role.
        assertEquals("SD--A S---- -DP-- -D-2- -D-2-", allRoles(true, true));
        assertTrue(settings.isMultiServerInstall());
    }

    @Test
    public void portsSummaryAndServerSize() {
        settings.setPort("ports.https", 9443);
        // setPort marks that port as changed while another stays unchanged.
        assertTrue(settings.getPort("ports.https").isChanged());
        assertFalse(settings.getPort("ports.http").isChanged());

        settings.addSummaryEntry("l.arbiter", new Property("db.password", "password", "abc"));
        settings.addSummaryEntry("l.arbiter", new Property("db.secure", "boolean", "true"));
        List<String> summary = settings.getSummaryEntries("Arbiter");
        // A password value is masked and a boolean is shown as an image tag; entries added under
        // l.arbiter come back under the label Arbiter.
        assertEquals("db.password ***", summary.get(0));
        assertTrue(summary.get(1), summary.get(1).matches("db.secure <img src='.*normal.png'>"));
        assertEquals("32 GB", ServerSize.THRITY_TWO_GB.toString());

        settings.setServerSize(ServerSize.THRITY_TWO_GB);
        settings.setMultiServerConfiguration(true);
        // At 32 GB on multi-server, a normal micro-service gets 4096 and a small one 250 for
        // {service_size}.
        assertEquals("4096", serviceSize(new Micro("big", false)));
        assertEquals("250", serviceSize(new Micro("small", true)));
    }

    private static String serviceSize(Micro task) {
        // Scans the template pairs for the {service_size} placeholder and returns its replacement,
        // or null when absent.
        for (Pair<String, String> var : task.getVars()) {
            if (var.getFirst().equals("{service_size}")) {
                return var.getSecond();
            }
        }
        return null;
    }
}
