/*
 * Serializable holder of a version's name, code, description and download address. It offers only
 * getters; no constructor or setter here assigns the fields.
 */
package com.obraren.app.hdoctor.entity;

import java.io.Serializable;

public class VersionInfo implements Serializable {
    private String version_name;
    /**
     * Kept as a String, so comparing two version codes numerically needs parsing first.
     */
    private String version_code;
    private String version_des;
    private String download_url;

    public String getVersionName() {
        return version_name;
    }

    public String getVersionCode() {
        return version_code;
    }

    public String getVersionDes() {
        return version_des;
    }

    public String getDownloadUrl() {
        return download_url;
    }
}
