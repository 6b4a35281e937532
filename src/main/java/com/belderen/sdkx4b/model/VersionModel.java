/*
 * Version information. Because versions are strings, comparing them as text gives wrong answers,
 * for example "1.10" sorting before "1.9", so a check against the minimum or latest version has to
 * compare numeric parts.
 */
package com.belderen.sdkx4b.model;

/**
 * 版本信息
 */
public class VersionModel {
    private String version;//最低可用版本
    private String latestVersion;//最新版本
    private String latestUrl;//最新版本下载地址

    public String getVersion() {
        return version;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getLatestUrl() {
        return latestUrl;
    }
}
