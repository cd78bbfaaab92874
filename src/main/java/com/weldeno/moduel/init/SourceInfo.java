/*
 * Plain holder for three string values; nothing here parses or checks them.
 */
package com.weldeno.moduel.init;

/**
 * Contents of assets/RALLERO/SourceInfo.xml.
 */
public class SourceInfo {
    public String userId;
    public String sourceId;
    public String version;
}
