/*
 * Immutable value holder: all five fields are final and are set only by the constructor, which
 * takes them in the same order as they are declared.
 */
package com.fendetro.v2ray.model;

/**
 * One stored server config, as ConfigsDatabase reads it back: the values Util.saveConfig was given
 * as name, configJson, configFilePath, serverName and pingedTime.
 */
public class Config {
    /**
     * In UtilTest, a second save under an existing name replaces every other field, so this value
     * acts as the key.
     */
    public final String name;
    public final String configJson;
    public final String configFilePath;
    public final String serverName;
    public final int pingedTime;

    public Config(String name, String configJson, String configFilePath, String serverName, int pingedTime) {
        this.name = name;
        this.configJson = configJson;
        this.configFilePath = configFilePath;
        this.serverName = serverName;
        this.pingedTime = pingedTime;
    }
}
