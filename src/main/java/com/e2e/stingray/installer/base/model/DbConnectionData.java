/*
 * Holds the address, database name and credentials for one database connection, all kept in final
 * fields so a value is fixed once built. Each constructor stores host and port as one "host:port"
 * string. That string is given ready-made, joined from two parts, or read from the properties of
 * the install task that Settings returns for a class.
 */
package com.e2e.stingray.installer.base.model;

import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.tasks.BaseInstallTask;

public class DbConnectionData {
    private final String host;
    private final String database;
    private final String username;
    private final String password;

    public DbConnectionData(String host, String port, String database, String username, String password) {
        // Joins with a colon, so host "db1" and port "27017" give "db1:27017".
        this(host  + ":" + port, database, username, password);
    }

    public DbConnectionData(String hostAndPort, String database, String username, String password) {
        this.host = hostAndPort;
        this.database = database;
        this.username = username;
        this.password = password;
    }

    public DbConnectionData(Class c, String hostPropertyName, String portPropertyName,
                            String namePropertyName,
                            String userPropertyName,
                            String passwordPropertyName)
    {
        // BaseInstallTask.getPropertyValue throws AbstractMethodError unless the task's class
        // overrides it, so the class passed here must have a task that does.
        BaseInstallTask t = Settings.getInstance().getTask(c);
        this.host = t.getPropertyValue(hostPropertyName) + ":" + t.getPropertyValue(portPropertyName);
        this.database = t.getPropertyValue(namePropertyName);
        this.username = t.getPropertyValue(userPropertyName);
        this.password = t.getPropertyValue(passwordPropertyName);
    }

    public String getHost() {
        return host;
    }

    public String getDatabase() {
        return database;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

}
