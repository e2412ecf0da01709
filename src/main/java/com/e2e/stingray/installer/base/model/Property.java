/*
 * Holds a named, typed setting with a string value, as shown and edited in the installer. A
 * "password" value is registered with RunUtil as sensitive each time it is set, and it is shown
 * masked. A value of exactly "true" or "false" displays as an HTML image tag pointing at a status
 * icon. isValid combines a required-non-blank check with the checks of any listeners added.
 */
package com.e2e.stingray.installer.base.model;

import com.e2e.stingray.installer.base.util.RunUtil;

import java.util.ArrayList;
import java.util.List;

public class Property {

    /**
     * isValid checks these in insertion order, and the first one that fails ends the check.
     */
    private final List<PropertyValidationListener> validationListeners = new ArrayList<>();
    private static final String TRUE_ICON = "normal.png";
    private static final String FALSE_ICON = "cross.png";
    private final String name;
    private final String type;
    private final boolean required;
    private String value;
    private boolean enabled = true;
    private boolean readOnly = false;

    public Property(String name, String type, String value) {
        this(name, type, value, false);
    }

    public Property(String name, String type, String value, boolean required) {
        this.name = name;
        this.type = type;
        this.required = required;
        // Goes through setValue so that an initial password value is registered too. type is
        // assigned before this call so that isPassword can see it.
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayValue() {
        if (isPassword()) {
            // Each character except a line break becomes one asterisk, so "abc" shows "***" and
            // the length remains visible. A null value stays null.
            return value != null ? value.replaceAll(".","*") : null;
        } else if (isValueBoolean()) {
            // isValueBoolean admits only lower-case "true" or "false", so Boolean.valueOf maps
            // them directly to the tick or cross icon.
            return getBooleanValue(Boolean.valueOf(value));
        }
        return value;
    }

    public boolean isPassword() {
        return "password".equals(type);
    }

    private boolean isValueBoolean() {
        return "true".equals(value) || "false".equals(value);
    }

    private String getBooleanValue(boolean value) {
        String icon = value ? TRUE_ICON : FALSE_ICON;
        // getSystemResource returns null when the icon is not on the classpath, and toString would
        // then throw NullPointerException.
        String p = ClassLoader.getSystemResource(icon).toString();
        return "<img src='"+p+"'>";
    }


    public void setValue(String value) {
        // Registers the value on every set of a password property, including the first set made by
        // the constructor.
        if (isPassword()) RunUtil.addSensitiveParam(value);
        this.value = value;
    }

    public boolean isValid() {
        // A required property must be non-blank, whether or not it has listeners.
        if (required && (value==null || value.trim().isEmpty())) return false;
        for (PropertyValidationListener listener : validationListeners) {
            if (!listener.isValid()) return false;
        }
        return true;
    }

    public void addValidationListener(PropertyValidationListener listener) {
        this.validationListeners.add(listener);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public interface PropertyValidationListener {
        boolean isValid();
    }

}
