package com.efs.sdk.base.core.config;

/**
 * Stand-in for the efs SDK's default config store, the one ConfigManager starts with.
 */
public class DefaultConfigStore implements ConfigStore {
    public DefaultConfigStore() {
    }
}
