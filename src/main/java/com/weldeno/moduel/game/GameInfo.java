package com.weldeno.moduel.game;

/**
 * The role that entered the game (set by RalleRo.enterGame / updateLevel).
 */
public class GameInfo {
    public String serverNo;
    public String serverName;
    public String roleId;
    public String roleName;
    public String roleLevel;
}
