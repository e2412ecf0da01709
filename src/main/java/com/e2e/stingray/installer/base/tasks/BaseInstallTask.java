package com.e2e.stingray.installer.base.tasks;

import com.e2e.stingray.installer.base.model.Property;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base for installer steps. Subclasses supply doIt and may override the hooks, the validation and
 * the property accessors.
 */
public abstract class BaseInstallTask {
    private final String name;
    private boolean isSelected;

    protected BaseInstallTask(String name) {
        this.name = name;
    }

    /**
     * Runs the actual task.
     */
    public final void run() throws Exception {
        // run is final, so every task executes through this single entry point.
        doIt();
    }

    /**
     * Empty hook, called by the installer after files are deployed.
     */
    public void postDeployFiles() {

    }

    public void postInstall() {

    }

    /**
     * The main call for doing the task.
     */
    protected abstract void doIt() throws Exception;

    public abstract boolean runInUpgradeMode();

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * override only if the task should listen to command line input
     */
    public Collection<Property> getCommandLineProperties() {
        return new ArrayList<>();
    }

    /**
     * returns true if property should be enabled.  By default all properties are enabled.
     * Tasks with multiple properties can override for disabling
     */
    public boolean isPropertyEnabled(String name) {
        return true;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }

    public void setProperty(String pname, String text) {
        // The default throws AbstractMethodError, which is an Error rather than an Exception, so a
        // task that takes properties must override this.
        throw new AbstractMethodError("No setProperty method implemented");
    }

    public String getPropertyValue(String pname) {
        throw new AbstractMethodError("No getPropertyValue method implemented for " + this.getClass().getSimpleName() + "and parameter " + pname);
    }

    /**
     * Empty by default. Failures are reported as unchecked exceptions.
     */
    public void validate() throws RuntimeException {

    }
}
