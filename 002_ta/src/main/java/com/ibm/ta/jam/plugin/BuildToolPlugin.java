package com.ibm.ta.jam.plugin;

/**
 * Interface for all supported build tools in JAM
 */
public interface BuildToolPlugin {
    /**
     * Get the artifactId of the plugin's coordinates 
     */
    public String getArtifactId();

    /**
     * Get the groupId of the plugin's coordinates 
     */
    public String getGroupId();

    /**
     * Get the version of the plugin
     */
    public String getVersion();
}
