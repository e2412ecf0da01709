/*
 * Describes a service already installed on a host and renders it as a JSON document for the
 * installedServices collection. The shorter constructors chain to the full one and leave the
 * fields they lack null. toJson then drops those null fields from its output. Extra string pairs
 * added through addOtherProp are written after status.
 */
package com.e2e.stingray.installer.base.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InstalledService {

    private final String id;
    private final String name;
    private final String ipAddress;
    private final String hostname;
    private final String homeDir;
    private final String port;
    /**
     * Boxed so that null means unknown; toJson then omits the https key, whereas false would write
     * "https":false.
     */
    private final Boolean https;
    private final String deviceUrl;
    private final boolean isMonitored;
    private final boolean isRunning;
    private final Map<String, String> otherProps = new HashMap<>();

    public InstalledService(String id, String name, String hostname, boolean isMonitored) {
        // Passes ipAddress and port as null, so toJson omits both; with isRunning false, status
        // becomes "INSTALLED".
        this(id, name, null, hostname, null, isMonitored, false);
    }

    public InstalledService(String id, String name, String ipAddress, String hostname, String port, boolean isMonitored, boolean isRunning) {
        // Leaves homeDir, https and deviceUrl null.
        this(id, name, ipAddress, hostname, null, port, null, null, isMonitored, isRunning);
    }

    public InstalledService(String id, String name, String ipAddress, String hostname, String homeDir, String port, Boolean https, String deviceUrl, boolean isMonitored, boolean isRunning) {
        this.id = id;
        this.name = name;
        this.ipAddress = ipAddress;
        this.hostname = hostname;
        this.homeDir = homeDir;
        this.port = port;
        this.https = https;
        this.deviceUrl = deviceUrl;
        this.isMonitored = isMonitored;
        this.isRunning = isRunning;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public String getHomeDir() {
        return homeDir;
    }

    public String getPort() {
        return port;
    }

    public Boolean isHttps() {
        return https;
    }

    public String getDeviceUrl() {
        return deviceUrl;
    }

    public boolean isMonitored() {
        return isMonitored;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void addOtherProp(String key, String value) {
        // An existing key gets its value replaced. toJson escapes the value but writes the key as
        // given.
        otherProps.put(key, value);
    }

    public Map<String, String> getOtherProps() {
        // A read-only view, so entries added later show through it.
        return Collections.unmodifiableMap(otherProps);
    }

    /**
     * Builds the JSON text by string concatenation. For example, id "a1", name "svc", hostname
     * "h", isMonitored true and no other fields give { "_id":"a1", "name":"svc", "hostname":"h",
     * "status":"INSTALLED", "isMonitored":true}.
     */
    public String toJson() {
        StringBuilder others = new StringBuilder();
        // Each extra entry is written as a quoted string, its backslashes and quotes escaped,
        // followed by a comma. HashMap gives these entries no fixed order.
        for (Map.Entry<String, String> otherProp : otherProps.entrySet()) {
            others.append("\"").append(otherProp.getKey()).append("\":\"")
                    .append(String.valueOf(otherProp.getValue()).replace("\\", "\\\\").replace("\"", "\\\"")).append("\",");
        }
        // Status comes from isRunning alone; isMonitored has no effect on it.
        String status = isRunning ? "RUNNING" : "INSTALLED";
        // Null fields are omitted. homeDir backslashes are doubled, so C:\svc becomes C:\\svc, and
        // its quotes are escaped.
        // port and https are unquoted, so port "8080" gives "port":8080. isMonitored comes last,
        // which closes the trailing comma of the previous field. "_id" is the key that
        // StingrayServiceUninstall deletes by.
        return "{" +
                " \"_id\":\"" + id + "\"," +
                " \"name\":\"" + name + "\"," +
                (ipAddress != null ? " \"ipAddress\":\"" + ipAddress + "\"," : "") +
                (hostname != null ? " \"hostname\":\"" + hostname + "\"," : "") +
                (homeDir != null ? " \"homeDir\":\"" + homeDir.replace("\\", "\\\\").replace("\"", "\\\"") + "\"," : "") +
                (port != null ? " \"port\":" + port + "," : "") +
                (https != null ? " \"https\":" + https + "," : "") +
                (deviceUrl != null ? " \"deviceUrl\":\"" + deviceUrl + "\"," : "") +
                " \"status\":\"" + status + "\"," +
                others.toString() +
                " \"isMonitored\":" + isMonitored +
                "}";
    }
}
