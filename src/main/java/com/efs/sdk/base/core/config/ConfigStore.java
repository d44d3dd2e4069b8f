package com.efs.sdk.base.core.config;

/**
 * Stand-in for the efs SDK's config store type, held by ConfigManager. Nothing reads or writes
 * through it, so it declares no members.
 */
public interface ConfigStore {
}
