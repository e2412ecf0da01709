package com.e2e.stingray.installer.base.model;

/**
 * A configurable port, flagged once the user or an upgrade changes it.
 */
public class Port {
    private final String key;
    private int port;
    private boolean changed;

    public Port(String key, int port) {
        this.key = key;
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
