/*
 * Builds the InstallableService for a task from its XML element. It reads the first configuration
 * element's property entries into validated Property objects, derives the configurable and
 * required flags, and copies the name, description and file version. Property access and selection
 * go straight to that service. doIt calls deployService and postInstall calls startService; both
 * hooks do nothing here, so subclasses override them.
 */
package com.e2e.stingray.installer.base.tasks;

import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.model.InstallableService;
import com.e2e.stingray.installer.base.model.Property;
import com.e2e.stingray.installer.base.util.MessageProvider;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.CheckForNull;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base task class for installable service
 */
public abstract class ServiceInstallTask extends BaseInstallTask {

  protected InstallableService service;

  protected final Element element;
  protected final MessageProvider messageProvider;
  private String statusText;

  public InstallableService getService() {
    return service;
  }

  protected ServiceInstallTask(MessageProvider messageProvider, Element element, String name) {
    super(name);
    this.messageProvider = messageProvider;
    this.element = element;
    // An overridable call in the constructor: element and messageProvider are already set, but a
    // subclass's own field initializers have not run yet.
    createInstallableService();
  }

  protected ServiceInstallTask(MessageProvider messageProvider, Element element) {
    this(messageProvider, element, element.getAttribute("name"));
  }

  public String getSummaryInfo () {
    return messageProvider.getMessage (getName());
  }

  protected void createInstallableService() {
    // Only the first configuration element is read; if there is none, the service has no
    // properties and is not configurable.
    final Element config = (Element) element.getElementsByTagName("configuration").item(0);
    boolean isConfigurable = false;
    boolean configRequired = false;
    final ArrayList<Property> propertyArrayList = new ArrayList<>();
    if (null != config) {
      final NodeList properties = config.getElementsByTagName("property");
      for (int j = 0; j < properties.getLength(); j++) {
        Element propEl = (Element) properties.item(j);
        // Only an exact "true" makes a property required, and one required property makes the
        // whole service configRequired.
        boolean req = "true".equals(propEl.getAttribute("required"));
        Property property = new Property(
          propEl.getAttribute("name"),
          propEl.getAttribute("type"),
          propEl.getAttribute("default"),
          req);
        if (req) {
          configRequired = true;
        }
        // The check reads the value the service holds when validation runs, not the default. It
        // passes only when that value is non-null and not blank, so "  " fails.
        property.addValidationListener(new Property.PropertyValidationListener() {
          @Override
          public boolean isValid() {
            String propertyValue = service.getPropertyValue (propEl.getAttribute("name"));
            return propertyValue != null && !propertyValue.trim ().isEmpty ();
          }
        });
        propertyArrayList.add(property);
      }
      // The service is configurable only when it has at least one property element.
      isConfigurable = properties.getLength() > 0;
    }
    final boolean required = element.hasAttribute("required") && "true".equals(element.getAttribute("required"));
    service = new InstallableService(element.getAttribute("name"), isConfigurable, configRequired, required);
    service.setConfigRequired(configRequired);
    service.setProperties(propertyArrayList);
    service.setDescription(element.getAttribute("description"));
   // At least one file element is expected, and its version attribute becomes the service version.
   final Element fileEl = (Element) element.getElementsByTagName("file").item(0);
    service.setVersion(fileEl.getAttribute("version"));
  }

  @Override
  protected void doIt() throws Exception {
    deployService();
  }

  @Override
  public boolean runInUpgradeMode() {

    return false;
  }

  @Override
  public Collection<Property> getCommandLineProperties() {
      return service.getProperties();
  }

  /** Starts Service
   * Any extra actions that need to be done outside of all task processing even if service is not deployed.
   */
  @Override
  public void postInstall()
  {
    startService();
  }

  @Override
  public void setProperty(final String pname, final String value) {
    service.setPropertyValue(pname, value);
    // Each call also records a summary entry under the service name for the changed property.
    Settings.getInstance().addSummaryEntry(service.getName(), service.getProperty(pname));

  }

  @Override
  public String getPropertyValue(final String pname) {

    return service.getPropertyValue(pname);
  }

  @CheckForNull
  public Property getProperty(final String pname) {

    return service.getProperty(pname);
  }

  @Override
  public boolean isSelected() {
    return service.isSelected();
  }

  @Override
  public void setSelected(final boolean selected) {
    service.setSelected(selected);
  }

  protected void deployService() {
    //do nothing
  }

  protected void startService() {
  }
  
  public boolean isVisible() {
    return true;
  }

  public void setStatusText(String text) {
    statusText = text;
  }

  public String getStatusText() {
    return statusText;
  }
}
