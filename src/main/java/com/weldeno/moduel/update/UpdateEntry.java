package com.weldeno.moduel.update;

/**
 * Update offer from sdk/init.
 */
public class UpdateEntry {
    public String updateUrl;
    public String updateContent;
    public int versionCode;
}
