/*
 * Keeps one shared ConfigManager whose public, replaceable store field starts as a
 * DefaultConfigStore.
 */
package com.efs.sdk.base.core.config;

public final class ConfigManager {

    public ConfigStore store = new DefaultConfigStore();

    private ConfigManager() {
    }

    // Package-visible entry point used by the singleton holder.
    ConfigManager(byte marker) {
        this();
    }

    public static final class SingletonHolder {
        /**
         * Built once when the JVM initializes SingletonHolder, so every getInstance call returns
         * this same object.
         */
        private static final ConfigManager instance = new ConfigManager((byte) 0);

        public static ConfigManager getInstance() {
            return instance;
        }
    }

}
