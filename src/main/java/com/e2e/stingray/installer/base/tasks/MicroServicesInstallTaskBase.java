/*
 * A hidden umbrella task that shows each MicroServiceBaseInstallTask registered in Settings as a
 * boolean property named after that task, defaulting to "true". Setting such a property selects or
 * deselects the matching task. Because the property list is built while the superclass constructor
 * runs, every micro-service task must already be registered when this task is created.
 */
package com.e2e.stingray.installer.base.tasks;

import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.model.InstallableService;
import com.e2e.stingray.installer.base.model.Property;
import com.e2e.stingray.installer.base.util.MessageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public abstract class MicroServicesInstallTaskBase extends ServiceInstallTask {
    public static final String NAME = "services.microservices";
  private List<Property> props;

  public MicroServicesInstallTaskBase (final MessageProvider messageProvider, final Element element) {
    super (messageProvider, element, NAME);
  }

  @Override
  protected void createInstallableService()
  {
    // This runs from the ServiceInstallTask constructor, so props must be filled here. props has
    // no field initializer, so nothing resets the list after the super call returns.
    initProperties ();

    // Only the exact string "true" marks the service securable, and that flag is passed as
    // configRequired.
    final boolean sec = "true".equals(element.getAttribute("securable"));

    service = new MicroServicesInstallableService(NAME, true, sec, false);

    service.setProperties(getServiceProperties());
  }

  @Override
  public Collection<Property> getCommandLineProperties () {
    return getServiceProperties();
  }

  private List<Property> getServiceProperties() {
    return props;
  }


  private void initProperties() {
    props = new ArrayList<>();
    final List<MicroServiceBaseInstallTask> microserviceTasks = Settings.getInstance().getTasks(MicroServiceBaseInstallTask.class);
    for (MicroServiceBaseInstallTask task : microserviceTasks) {
      // Every property starts with the value "true".
      props.add(new Property(task.getName(), "boolean", String.valueOf(true)));
    }
  }

  @Override
  public boolean isPropertyEnabled (final String name) {
    return true;
  }

  @Override
  public void setProperty(final String pname, final String value)
  {
    // A property is matched to a task by exact name. Any value other than "true"
    // (case-insensitive) deselects the task, and the stored Property value is left unchanged.
    final List<MicroServiceBaseInstallTask> microserviceTasks = Settings.getInstance().getTasks(MicroServiceBaseInstallTask.class);
    for (MicroServiceBaseInstallTask task : microserviceTasks) {
      if(task.getName().equals(pname))
      {
        task.setSelected(Boolean.parseBoolean(value));
      }
   }
  }

  @Override
  public String getPropertyValue(final String pname) {
    for (final Property p : getServiceProperties ()) {
      if (p.getName().equals(pname)) {
        return p.getValue();
      }
    }
    // An unknown name gives an empty string rather than null.
    return "";
  }

  @Override
  public boolean runInUpgradeMode() {
    return true;
  }

  @Override
  public boolean isVisible() {
    return false;
  }

  class MicroServicesInstallableService extends InstallableService {
    MicroServicesInstallableService(String name, boolean configurable, boolean configRequired, boolean defaultInstall) {
      super(name, configurable, configRequired, defaultInstall);
    }

    @Override
    public boolean isSelected()
    {
      return MicroServicesInstallTaskBase.this.isSelected();
    }
  }
}
