/*
 * Packs an application's migration material from the fullMigrationPath directory into one zip
 * named after the app. createMigrationBundleZipFile first writes empty placeholder files for each
 * dependency filename in a JSON array, then archives the war/ear placeholders, a generated readme,
 * the application binary, container, deploy, source, lib, pom, metadata and recipe config entries.
 * appBinaryName starts as the constructor's application argument and is read by both the binary
 * entry and the readme. loadDependencyAttachments overwrites appBinaryName when it meets an
 * attachment whose id is APPLICATION, so it must run before the zip is built for that name to be
 * used.
 */
package com.ibm.ta.mab.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.tinylog.Logger;

public class TWasMigrationBundleProducer extends AbstractProducer {
    /**
     * Token that updateApplicationBinaryName replaces with appBinaryName in a migration file.
     */
    private static final String APPLICATION_BINARY = "{APPLICATION_BINARY}";
    private static final String MIGRATION_DIR = "migration";

    /**
     * Fixed by the constructor; whether this file exists decides if createMigrationBundleZipFile
     * builds anything at all.
     */
    private File migrationBundleZipFile;
    
    /**
     * Filename of the application binary, relative to fullMigrationPath.
     */
    private String appBinaryName;
    
    public TWasMigrationBundleProducer(String fullMigrationPath, String application) {
        appBinaryName = application;
        setAppName(application);
        this.fullMigrationPath = fullMigrationPath;
        // Uses appName as stored by setAppName, so the zip name follows that value rather than the
        // raw argument.
        migrationBundleZipFile = new File(fullMigrationPath + File.separator + appName + "_migrationBundle.zip");
    }

    /**
     * An existing zip is returned as is and never rebuilt, so changes on disk after the first call
     * are not picked up. On IOException the error is logged and the partial zip is deleted, so the
     * returned file is missing and a later call builds it again.
     */
    public File createMigrationBundleZipFile(JsonArray dependencies) {
        if (!migrationBundleZipFile.exists()) {
            try (ZipArchiveOutputStream out = getZipArchiveOutputStream(migrationBundleZipFile)) {
                // Placeholders go first because this call writes them to disk; jar placeholders
                // land in lib and are archived with the lib directory below.
                addPlaceholderFilesToZip(out, dependencies);
                addToZipArchive(out, getReadmeFile(), null);
                // Reads appBinaryName at build time, so a name set by loadDependencyAttachments is
                // used here.
                addToZipArchive(out, new File(fullMigrationPath + File.separator + appBinaryName), null);
                addToZipArchive(out, new File(fullMigrationPath + File.separator + "migration/Containerfile"), null);
                addToZipArchive(out, new File(fullMigrationPath + File.separator + "migration/deploy"), null);
                addToZipArchive(out, new File(fullMigrationPath + File.separator + "migration" +  File.separator + "src"), null);
                addToZipArchive(out, new File(fullMigrationPath + File.separator + "lib"), null);
                addToZipArchive(out, new File(fullMigrationPath + File.separator + "migration/pom.xml"), null);
                addToZipArchive(out, new File(fullMigrationPath + File.separator + "metadata"), null);
                addToZipArchive(out, new File(fullMigrationPath + File.separator + "recipeConfig"), null);
            } catch (IOException ioe) {
                Logger.error(ioe, "Unable to create the migration bundle zip file.");
                migrationBundleZipFile.delete();
            }
        }

        return migrationBundleZipFile;
    }

    /*
     * Writes placeholder files for the dependencies; only the ear/war placeholders are added to the zip
     */
    private void addPlaceholderFilesToZip(ZipArchiveOutputStream out, JsonArray appDependencies) throws IOException {
        File appPlaceHolderFile = null;
        File jarPlaceHolderFile = null;
        // A null or empty array writes no placeholders.
        if (appDependencies != null && appDependencies.size() > 0) {
        for (JsonElement appDependencyJE : appDependencies) {
            // Each element must be a JSON object, or getAsJsonObject throws an unchecked exception
            // that the IOException handler in createMigrationBundleZipFile does not catch;
            // elements without a filename are skipped.
            if (appDependencyJE.getAsJsonObject().has("filename")) {
                String filename = appDependencyJE.getAsJsonObject().get("filename").getAsString();
                // Plain suffix test, so "shop.ear" writes target/shop.ear.placeholder and archives
                // it under target.
                if (filename.endsWith("war") || filename.endsWith("ear")) {
                    appPlaceHolderFile = new File(fullMigrationPath + File.separator
                            + "target" + File.separator + filename + ".placeholder");
                    FileUtils.writeStringToFile(appPlaceHolderFile, "", "UTF8");
                    addToZipArchive(out, appPlaceHolderFile, "target");
                }
                else {
                    // Skips an empty name, which would give lib/.placeholder; "util.jar" gives
                    // lib/util.jar.placeholder, left on disk only.
                    if (!filename.isEmpty()) {
                        jarPlaceHolderFile = new File(fullMigrationPath + File.separator
                                + "lib" + File.separator + filename + ".placeholder");
                        FileUtils.writeStringToFile(jarPlaceHolderFile, "", "UTF8");
                    }
                }
            }
        }
        }
    }

    /**
     * Builds the readme for the current appBinaryName, so it must be called after any change to
     * that name.
     */
    private File getReadmeFile() {
        TWasBundleReadmeProducer readmeProducer = new TWasBundleReadmeProducer(fullMigrationPath);
        return readmeProducer.getReadmeFile(appBinaryName);
    }

    public Map<String, String> loadDependencyAttachments(String collectionId, String workspaceId, String profileName,
            String appName) {
        String attachmentList = "TODO - get real attachment list";
        JsonObject attachmentListObj = (JsonObject)new JsonParser().parse(attachmentList);
        // Expects a top-level attachmentList array whose elements are one-key objects mapping a
        // filename to an id.
        JsonArray attachments = (JsonArray) attachmentListObj.get("attachmentList");
        Map<String, String> attachmentsMap = new HashMap<>();
        File libpath = new File(fullMigrationPath+File.separator+"lib");
        // Creates lib and its parents up front, so the directory exists even when there are no
        // attachments.
        libpath.mkdirs();
        try {
            // An empty .gitkeep gives lib content so Git keeps the directory; createNewFile leaves
            // an existing file alone.
            new File(libpath, ".gitkeep").createNewFile();
        } catch (IOException ex) {
            Logger.error("Unable to create migration lib directory: " + ex);
        }
        // Index loop with a try per element, so one bad attachment is logged and the rest still
        // run.
        IntStream.range(0, attachments.size()).forEach(idx -> {
            try {
                JsonObject attachment = attachments.get(idx).getAsJsonObject();
                // Single-key object, e.g. {"app.ear":"APPLICATION"} gives filename app.ear and id
                // APPLICATION.
                String attachmentFilename = getJsonObjectKey(attachment);
                String attachmentId = attachment.get(attachmentFilename).getAsString();
                String pathAndFileName = fullMigrationPath;
                //Handle the application binary (ear/war) differently (put in root directory)
                if ("APPLICATION".equals(attachmentId)) {
                    // Changes the binary name used later by the zip entry and the readme.
                    appBinaryName = attachmentFilename;
                    pathAndFileName = fullMigrationPath + File.separator + attachmentFilename;
                } else {
                    Logger.info("objectDesc:"+attachmentId + " fileName:" + attachmentFilename);
                    pathAndFileName = libpath.getPath() + File.separator + attachmentFilename;
                }
                if (!"DERBY".equals(attachmentId)) {}
    
            } catch (Exception ex) {
                Logger.error("Error when getting attachments and writing to disk: " + ex);
            }
        });
        return attachmentsMap;
    }

    /**
     * Reads the whole file under fullMigrationPath, swaps every {APPLICATION_BINARY} token for
     * appBinaryName and writes the lines back; an IOException is logged and not thrown.
     */
    private void updateApplicationBinaryName(String migrationFile) {
        
        Path path = Paths.get(fullMigrationPath + File.separator + migrationFile);
        try (Stream<String> lines = Files.lines(path)) {
            List<String> replaced = lines.map(line -> line.replace(APPLICATION_BINARY, appBinaryName)).collect(Collectors.toList());
            Files.write(path, replaced);
        } catch (IOException ex) {
            Logger.error("Error updating Dockerfile: " + ex);
        }
    }

    /**
     * Tokenizes each entry's "key=value" string at the first "=" and keeps the first part; with
     * several entries the last one wins, with none it returns null, and a key holding "=" is cut
     * at that sign.
     */
    private String getJsonObjectKey(JsonObject jsonObj) {

        String key = null;
        String entry = null;

        Set<Map.Entry<String, JsonElement>> entrySet = jsonObj.entrySet();
        Iterator<Map.Entry<String, JsonElement>> it = entrySet.iterator();
        while (it.hasNext()) {
            entry = it.next().toString();
            StringTokenizer st = new StringTokenizer(entry, "=");
            key = st.nextToken();
        }
        return key;
    }
}
