package com.ibm.ta.jam.recipe;

import com.ibm.ta.jam.utils.MavenCoords;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tinylog.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Builds and writes a rewrite.yml that bundles a list of recipes into one composite recipe named
 * REWRITE_YAML_RECIPE_NAME_VAL.
 */
public class RewriteRecipeUtils {

    /**
     * The name of the property storing the name of the rewrite recipe in a rewrite.yml file
     */
    public static final String REWRITE_YAML_RECIPE_NAME_PROP = "name"; 
    
    /**
     * The fully qualified name of the Openrewrite recipe that will be generated from the list of recipes in a generated rewrite.yml file.
     */
    public static final String REWRITE_YAML_RECIPE_NAME_VAL = "com.ibm.testRecipe";

    /**
     * The name of the property storing the type of the rewrite recipe in a rewrite.yml file
     */
    public static final String REWRITE_YAML_RECIPE_TYPE_PROP = "type";

    /**
     * The yaml type spec for a recipe as defined by the Openrewrite Java API 
     */
    public static final String REWRITE_YAML_RECIPE_TYPE_VAL = "specs.openrewrite.org/v1beta/recipe";

    /**
     * The name of the property storing the list of sub recipes (recipeList) in the rewrite.yml file.
     */
    public static final String REWRITE_RECIPE_LIST_PROP = "recipeList";

    /**
     * The MavenCoords representing the openrewrite maven plugin
     */
    public static final MavenCoords REWRITE_PLUGIN = new MavenCoords("org.openrewrite.maven", "rewrite-maven-plugin", "5.23.1");

    /**
     * The name used for a temporary rewrite YAML file
     */
    public static final String REWRITE_YAML_FILE_NAME = "rewrite.yml";

    /**
     * Return a rewrite yaml object containing the list of recipes passed as a parameter
     * The format of the yaml file is:
     * <code>
     * type: specs.openrewrite.org/v1beta/recipe
     * name: com.ibm.testRecipe
     * recipeList:
     *   - com.ibm.liberty.jakarta.rewrite.convert.ReplaceImports
     *   - org.openrewrite.java.migrate.UpgradeJavaVersion:
     *       version: 17
     * </code>
     */
    public static Map<String, Object> getRewriteYmlObj(List<String> recipes) {
        // Create the rewrite.yml obj that will be written to the rewriteYml file
        Map<String, Object> rewriteYaml = new HashMap<String, Object>();
        // A HashMap keeps no key order, so type, name and recipeList may be dumped in any order.
        // Readers look them up by key.
        rewriteYaml.put(REWRITE_YAML_RECIPE_TYPE_PROP, REWRITE_YAML_RECIPE_TYPE_VAL);
        rewriteYaml.put(REWRITE_YAML_RECIPE_NAME_PROP, REWRITE_YAML_RECIPE_NAME_VAL);
        // The caller's list is stored by reference, not copied, so later changes to it show up
        // when the map is dumped. An empty list yields an empty recipeList.
        rewriteYaml.put(REWRITE_RECIPE_LIST_PROP, recipes);

        return rewriteYaml;
    }

    /**
     * Writes the rewrite yaml object to the given path
     * @return true if the file was written, false otherwise
     */
    public static boolean writeRewriteYmlToFile(Path rewriteYmlPath, Map<String, Object> rewriteYamlObj){

        // Declared outside the try so the finally block can close it. A null here means the
        // FileWriter was never opened.
        FileWriter writer = null;

        try {
            Yaml yaml = new Yaml();
            // FileWriter truncates an existing file and writes in the platform default charset.
            writer = new FileWriter(rewriteYmlPath.toFile());
            Logger.debug("Writing recipes to file: " + rewriteYmlPath);
            yaml.dump(rewriteYamlObj, writer);

        } catch (IOException e) {
            Logger.error("Failed to create file " + rewriteYmlPath);
            if (Logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            // The finally block still closes the writer before this false is returned.
            return false;

        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                // A failed close is only logged, and the method still returns true.
                Logger.warn("Unable to close writer for tmp rewrite yaml");
                if (Logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
