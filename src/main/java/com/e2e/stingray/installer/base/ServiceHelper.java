/*
 * Loads the services XML into the shared Settings singleton and later writes installer state back
 * into that same file. getServicesConfig parses a stream with external entities, XInclude and
 * entity expansion switched off, and loadServicesConfig walks the parsed document. For each
 * service element it either builds a fresh ServiceInstallTask by reflection (new install) or
 * reuses the task already registered under the service name (upgrade), then copies non-empty
 * property values into that task's service. updateServicesFile re-reads the file from the root
 * folder and overwrites the server attributes, plus the hosts and property values of selected
 * services, from the registered tasks. It then writes the file indented and marks it read-only, so
 * every service name in the file must already have a registered task by then.
 */
package com.e2e.stingray.installer.base;

import com.e2e.stingray.core.data.util.PasswordUtils;
import com.e2e.stingray.installer.base.model.InstallableService;
import com.e2e.stingray.installer.base.model.InstalledService;
import com.e2e.stingray.installer.base.model.Property;
import com.e2e.stingray.installer.base.tasks.ServiceInstallTask;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.MessageProvider;
import com.e2e.stingray.installer.base.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServiceHelper {

    public static final String SERVICES_XML = "services.xml";

    /**
     * The taskName attribute must name a class with a public (MessageProvider, Element)
     * constructor. The service element is handed to it so the task can read its own configuration.
     * Any reflection failure is rethrown unchecked with the class name in the message.
     */
    private static ServiceInstallTask createServiceInstallTask(Element element, MessageProvider messageProvider) {

        String taskName = element.getAttribute("taskName");

        try {

            Class clazz = Class.forName(taskName);
            Constructor cn = clazz.getConstructor(MessageProvider.class, Element.class);

            return (ServiceInstallTask) cn.newInstance(messageProvider, element);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            throw new RuntimeException("Error constructing task " + taskName, e);
        }

    }

    /**
     * Parser setup or read failures are wrapped in an unchecked RuntimeException, so callers get
     * no checked exception to handle.
     */
    public static Document getServicesConfig(InputStream servicesFile) {

        try {

            // Load the input XML document, parse it and return an instance of the
            // Document class. External entities are not resolved.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            return docBuilder.parse (servicesFile);

        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RuntimeException("Could not process services.xml file", e);
        }

    }

    /**
     * Only the first server element is read, and the code expects one to exist.
     */
    public static void loadServicesConfig(Document document, boolean isUpgrade, MessageProvider messageProvider) {

        Element server = (Element) document.getElementsByTagName("server").item(0);
        
        Settings.getInstance().setAppServerName(server.getAttribute("appServer"));

        if (isUpgrade) {
            // secureOnly and port are read from the file only on upgrade. The port is stored under
            // a key chosen by the flag: secureOnly="true" with port="8443" stores 8443 under
            // "ports.https". A missing or non-numeric port makes Integer.parseInt throw
            // NumberFormatException.
            boolean sslOnly = "true".equals(server.getAttribute("secureOnly"));
            Settings.getInstance().setSslOnly(sslOnly);
            Settings.getInstance().setPort(sslOnly ? "ports.https" : "ports.http", Integer.parseInt(server.getAttribute("port")));
        }

        // get deploy-as-root setting
        Settings.getInstance().setDeployAsRoot("true".equals(server.getAttribute("deployAsRoot")));

        // First get the services element nodes and then get their individual
        // sub nodes.
        NodeList svcs = document.getElementsByTagName("service");

        // Go through all service elements
        for (int i = 0; i < svcs.getLength(); i++) {

            // Get service
            Element service = (Element) svcs.item(i);

            // Create service install tasks
            ServiceInstallTask task;
            // On upgrade the existing task is looked up by service name, so the file's values
            // overwrite properties on the task Settings already holds.
            if (isUpgrade) {
                task = Settings.getInstance().getTaskByName(service.getAttribute("name"));
            } else {
                task = createServiceInstallTask(service, messageProvider);
            }
            InstallableService installableService = task.getService();

            // Go through config nodes and store values
            Element config = (Element) service.getElementsByTagName("configuration").item(0);
            // getElementsByTagName searches all descendants, and only the first configuration
            // element of each service is used.
            NodeList props = config.getElementsByTagName("property");
            for (int j = 0; j < props.getLength(); j++) {

                Element prop = (Element) props.item(j);
                String name = prop.getAttribute("name");
                String value = prop.getAttribute("value");
                String type = prop.getAttribute("type");

                // getAttribute returns an empty string for an absent attribute, so a missing or
                // blank value leaves the service's current value untouched.
                if (!StringUtil.isNullOrEmpty(value)) {

                    if ("password".equals(type)) {
                        // Stored passwords carry a one-character prefix, which is dropped before
                        // decoding. updateServicesFile writes that prefix as "#".
                        value = PasswordUtils.decode(value.substring(1));
                    }
                    
                    installableService.setPropertyValue(name, value);

                }
            }

            // The upgrade flag is passed along so Settings can treat a reused task differently
            // from a new one.
            Settings.getInstance().addTask(task, isUpgrade);

        }

    }

    /**
     * Unlike getServicesConfig, this method lets parse, I/O and transform failures propagate as
     * checked exceptions.
     */
    public static void updateServicesFile(InstalledService sysConfig) throws ParserConfigurationException, SAXException, IOException, TransformerException {

        // Load the input XML document and parse it. External entities are
        // not resolved.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder db = factory.newDocumentBuilder();
        // The file is resolved from the installer root folder, not from the stream that was
        // originally loaded.
        File servicesFile = Settings.getRootFile(SERVICES_XML);
        Document doc = db.parse(servicesFile);

        Element server = (Element) doc.getElementsByTagName("server").item(0);
        server.setAttribute("name", sysConfig.getHostname());
        server.setAttribute("ip", sysConfig.getIpAddress());
        server.setAttribute("appServer", Settings.getInstance().getAppServerName());
        server.setAttribute("secureOnly", String.valueOf(sysConfig.isHttps()));
        server.setAttribute("port", sysConfig.getPort());

        // Now go through and update the XML with our new properties
        NodeList nl = doc.getElementsByTagName("service");

        // Go through all service elements
        for (int i = 0; i < nl.getLength(); i++) {

            // Get service
            Element service = (Element) nl.item(i);

            // Each service name must match a task registered in Settings.
            InstallableService installableService = ((ServiceInstallTask) Settings.getInstance().getTaskByName(service.getAttribute("name"))).getService();

            // Fix the hosts information
            if (installableService.isSelected()) {
                Element hosts = (Element) service.getElementsByTagName("hosts").item(0);
                // Any existing host entries are discarded, so the hosts element ends with exactly
                // one host for this machine.
                removeChildren(hosts);
                Element host = doc.createElement("host");
                host.setAttribute("name", sysConfig.getHostname());
                host.setAttribute("ip", sysConfig.getIpAddress());
                hosts.appendChild(host);

                // Go through config nodes and store values
                Element config = (Element) service.getElementsByTagName("configuration").item(0);
                NodeList props = config.getElementsByTagName("property");
                for (int j = 0; j < props.getLength(); j++) {

                    Element prop = (Element) props.item(j);
                    Property property = installableService.getProperty(prop.getAttribute("name"));

                    // Properties in the XML that the service does not define are left with their
                    // current value.
                    if (property != null) {

                        String propertyValue = property.getValue();

                        // Update value
                        if ("password".equals(property.getType())) {
                            // The "#" prefix is what loadServicesConfig strips with substring(1)
                            // before decoding.
                            propertyValue = "#" + PasswordUtils.encode(propertyValue);
                        }                      

                        prop.setAttribute("value", propertyValue);
                    }

                }

            }

        }

        // Write the XML
        writeXml(servicesFile, doc);

        //Make the services.xml read-only for end-user
        FileUtil.setUserReadOnly(servicesFile);
    }

    public static String buildDeviceUrl(boolean https, String hostname, String port) {

        return String.format("%s://%s:%s/#!deviceDetails/@id", https ? "https" : "http", hostname, port);

    }

    private static void removeChildren(Node node) {

        // Children are always removed from the front until none remain. This avoids indexing into
        // a child list that shrinks as nodes are removed.
        while (node.hasChildNodes()) {
            node.removeChild(node.getFirstChild());
        }
    }

    /**
     * The transformer writes over the same file that was parsed, with indentation turned on.
     */
    private static void writeXml(File servicesFile, Document doc) throws TransformerException {

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        StreamResult result = new StreamResult(servicesFile);
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);

    }

}
