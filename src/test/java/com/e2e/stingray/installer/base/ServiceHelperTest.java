/*
 * Checks the path of a services.xml through ServiceHelper: a first load from a stream, an overlay
 * from the services.xml in the target folder, and the rewrite of that file by updateServicesFile.
 * Each step reads the same NoteTask from the shared Settings registry.
 */
package com.e2e.stingray.installer.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e2e.stingray.core.data.util.PasswordUtils;
import com.e2e.stingray.installer.base.model.InstalledService;
import com.e2e.stingray.installer.base.tasks.ServiceInstallTask;
import com.e2e.stingray.installer.base.util.MessageProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class ServiceHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Named in the taskName attribute of the generated service; it takes the same
     * (MessageProvider, Element) arguments as the other service tasks.
     */
    public static class NoteTask extends ServiceInstallTask {
        public NoteTask(MessageProvider messageProvider, Element element) {
            super(messageProvider, element);
        }
    }

    /**
     * server is pasted into the server element's attributes, and text and password become the
     * values of the two properties.
     */
    private static String servicesXml(String server, String text, String password) {
        return "<installer><server appServer=\"tomcat\" " + server + "/><services>"
                + "<service name=\"note\" taskName=\"" + NoteTask.class.getName() + "\" required=\"true\">"
                + "<file version=\"1.2\"/><hosts><host name=\"old\"/></hosts><configuration>"
                + "<property name=\"note.text\" type=\"text\" default=\"hi\" value=\"" + text + "\"/>"
                + "<property name=\"note.password\" type=\"password\" value=\"" + password + "\"/>"
                + "</configuration></service></services></installer>";
    }

    @Test
    public void freshLoadUpgradeOverlayAndUpdate() throws Exception {
        MessageProvider messages = new MessageProvider("com.e2e.stingray.installer.installerBundle");
        Settings.messageProvider = messages;
        ServiceHelper.loadServicesConfig(ServiceHelper.getServicesConfig(new ByteArrayInputStream(
                servicesXml("", "", "#" + PasswordUtils.encode("first")).getBytes(StandardCharsets.UTF_8))), false, messages);
        NoteTask task = Settings.getInstance().getTask(NoteTask.class);
        // An empty value falls back to the default hi, and the '#' value is decoded back to first.
        assertEquals("hi", task.getPropertyValue("note.text"));
        assertEquals("first", task.getPropertyValue("note.password"));
        assertEquals("1.2", task.getService().getVersion());

        Settings.targetDir = tmp.getRoot();
        File services = new File(tmp.getRoot(), ServiceHelper.SERVICES_XML);
        Files.write(services.toPath(), servicesXml("secureOnly=\"true\" port=\"9443\"", "kept",
                "#" + PasswordUtils.encode("second")).getBytes(StandardCharsets.UTF_8));
        // Reads the services.xml just written to the target folder, so secureOnly, port 9443 and
        // the stored values replace those of the first load.
        Installer.loadServicesConfig();
        assertTrue(Settings.getInstance().isSslOnly());
        assertEquals(9443, Settings.getInstance().getPort("ports.https").getPort());
        // The port counts as changed because it came from the existing file.
        assertTrue(Settings.getInstance().getPort("ports.https").isChanged());
        assertEquals("kept", task.getPropertyValue("note.text"));
        assertEquals("second", task.getPropertyValue("note.password"));

        task.setProperty("note.password", "third");
        // The host ip and name and the port come from the InstalledService, replacing the old
        // host.
        ServiceHelper.updateServicesFile(new InstalledService("id", "app", "10.1.2.3", "apphost", null, "8443", true, null, false, true));
        String xml = new String(Files.readAllBytes(services.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<host ip=\"10.1.2.3\" name=\"apphost\"/>"));
        assertTrue(xml, !xml.contains("\"old\""));
        assertTrue(xml, xml.contains("port=\"8443\"") && xml.contains("secureOnly=\"true\""));
        // A password is written back encoded, with its '#'.
        assertTrue(xml, xml.contains("value=\"#" + PasswordUtils.encode("third") + "\""));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(services.toPath())));
    }
}
