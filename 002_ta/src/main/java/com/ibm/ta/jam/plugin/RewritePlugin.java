package com.ibm.ta.jam.plugin;

import com.ibm.ta.jam.utils.MavenCoords;

import java.util.List;

/**
 * Interface for managing dependencies and custom recipes for the OpenRewrite plugin (org.openrewrite.maven:rewrite-maven-plugin)
 */
public interface RewritePlugin extends BuildToolPlugin {

    /**
     * These are compile-time constants, so changing one requires recompiling every class that
     * reads them.
     */
    public static final String REWRITE_PLUGIN_ARTIFACT_ID = "rewrite-maven-plugin";
    public static final String REWRITE_LIBERTY_ARTIFACT_ID = "rewrite-liberty";

    /**
     * Get the dependencies of the OpenRewrite Plugin configuration.
     * A dependency allows the rewrite plugin to use artifacts from that dependency in custom
     * recipes.
     * @return MavenCoords objects corresponding to the dependencies
     */
    public List<MavenCoords> getDependencies();

    /**
     * Get the list of active recipes in the OpenRewrite Plugin configuration
     * @return fully qualified names of recipes or file paths to recipe yml files to activate for the rewrite plugin run.
     */
    public List<String> getActiveRecipes();
    
}
