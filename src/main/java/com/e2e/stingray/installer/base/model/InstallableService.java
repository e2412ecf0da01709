/*
 * Models one service the installer can offer: its name, flags that decide whether it is selected
 * and configured, and a name-keyed set of Property objects. The setters for selection and
 * configuration are bound by those flags. A default-install service stays selected, and
 * setConfigure is ignored unless the service is configurable with optional config. Properties keep
 * insertion order and are looked up by name, so adding one whose name already exists replaces the
 * earlier one.
 */
package com.e2e.stingray.installer.base.model;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

public class InstallableService {
    public static final String DATA_PASSWORD = "data.password";
    private final String name;
    private String description;
    private final boolean configurable;
    private boolean configure;
    private boolean defaultInstall;
    private boolean selected;
    private boolean configRequired;
    private String version;
    private final Map<String, Property> properties = new LinkedHashMap<>();
    private boolean alreadyInstalled;

    public InstallableService(String name, boolean configurable, boolean configRequired, boolean defaultInstall) {
        this.name = name;
        this.configurable = configurable;
        this.configRequired = configRequired;
        // A service that requires configuration starts with configure on, and setConfigure cannot
        // turn it off while configRequired holds.
        this.configure = configRequired;
        this.defaultInstall = defaultInstall;
        this.selected = defaultInstall;
    }

    public String getName() {
        return name;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    public boolean isConfigure() {
        return configure;
    }

    public void setConfigure(boolean configure) {
        // Only a configurable service whose config is optional takes the new value; otherwise the
        // call is ignored. setConfigRequired does not change configure itself.
        if (configurable && !configRequired) {
            this.configure = configure;
        }
    }

    public void setConfigRequired(boolean configRequired) {
        this.configRequired = configRequired;
    }

    public boolean isConfigRequired() {
        return configRequired;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        // defaultInstall forces true, so setSelected(false) on a default service leaves it
        // selected.
        this.selected = defaultInstall || selected;
    }

    public boolean isDefaultInstall() {
        return defaultInstall;
    }

    public void setDefaultInstall(boolean defaultInstall) {
        this.defaultInstall = defaultInstall;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Collection<Property> getProperties() {
        // A read-only view over the map's values, so properties added later appear in it.
        return Collections.unmodifiableCollection(properties.values());
    }

    public void addProperty(Property property) {
        // Keyed by name: a second property with the same name replaces the first and keeps the
        // first one's position in the LinkedHashMap order.
        this.properties.put(property.getName(), property);
    }

    public void removeProperty(Property property) {
        // Removal goes by name, so whatever property currently holds that name is removed, not
        // only this instance.
        this.properties.remove(property.getName());
    }

    public void setProperties(Collection<Property> properties) {
        // Adds to the existing properties without clearing them first.
        for (Property prop : properties) {
            addProperty(prop);
        }
    }

    public void setPropertyValue(String pname, String value) {
        Property prop = properties.get(pname);
        // Unknown names are ignored silently.
        if (prop != null) {
            prop.setValue(value);
        }
    }

    public String getPropertyValue(String name) {
        Property prop = getProperty(name);
        // Returns null both when no property has that name and when the property's value is null.
        return prop != null ? prop.getValue() : null;
    }

    @CheckForNull
    public Property getProperty(String name) {
        return this.properties.get(name);
    }

    public boolean isAlreadyInstalled() {
        return alreadyInstalled;
    }

    public void setAlreadyInstalled(boolean alreadyInstalled) {
        this.alreadyInstalled = alreadyInstalled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
