/*
 * Fills a fixed set of Kubernetes and Kustomize YAML templates for one application and packages
 * them for download. The constructor loads every template from the classpath into libertyFiles,
 * one string per TEMPLATES entry at the same index, each prefixed with a generation notice and a
 * timestamp. updateContent, setLibertyOperatorType and setReplicas then rewrite those strings in
 * place by replacing placeholder text. Each replacement consumes its placeholder, so only the
 * first call of each method has any effect. getOperatorFilesAsJson returns the current text keyed
 * by template path. createOpertorFiles writes the text under a migration folder, builds a tar with
 * the application name as its top folder, and wraps that tar in a zip archive.
 */
package com.ibm.ta.mab.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.tinylog.Logger;

/**
 * Produces the Liberty operator specific files for an application
 * 
 */
public class LibertyArtifactsProducer {

    /**
     * Every other method indexes libertyFiles by position in this array, so the list must hold one
     * entry per template in exactly this order.
     */
    public static final String[] TEMPLATES = { "k8s/deployment.yaml",
            "k8s/route.yaml",
            "k8s/service.yaml",
            "kustomize/base/kustomization.yaml",
            "kustomize/base/configmap.yaml",
            "kustomize/base/application-cr.yaml",
            "kustomize/overlays/dev/kustomization.yaml",
            "kustomize/overlays/dev/secret.yaml" };

    /**
     * The single "." entry makes the first archive pass copy the whole migration resource folder
     * before the filled templates are written over it.
     */
    public static final String[] TEMPLATE_DIRS = {"."};

    public static final String APPLICATION_PLACEHOLDER = "{APPLICATION}";
    /**
     * A literal YAML line rather than a bracketed token; setReplicas swaps it only when a count
     * other than the default of one is wanted.
     */
    public static final String REPLICAS_PLACEHOLDER = "replicas: 1";
    /**
     * Key in updateContent's variables whose value is a JSON array of names that go into the
     * secret instead of the config map.
     */
    public static final String SENSITIVE_VARIABLE_KEY = "sensitiveVariables";

    /**
     * Bracketed tokens are filled by setLibertyOperatorType, except the data tokens, which
     * updateContent fills.
     */
    public static final String KIND_PLACEHOLDER = "[KIND]";
    public static final String API_VERSION_PLACEHOLDER = "[API_VERSION]";
    public static final String MANAGE_TLS_PLACEHOLDER = "[MANAGE_TLS]";
    public static final String LICENSE_ATTRIBUTE_PLACEHOLDER = "[LICENSE_ATTRIBUTE]";
    public static final String LICENSE_ACCEPT_PLACEHOLDER = "[LICENSE_ACCEPT]";
    public static final String CONFIGMAP_DATA_PLACEHOLDER = "[CONFIGMAP_DATA]";
    public static final String SECRET_DATA_PLACEHOLDER = "[SECRET_DATA]";

    public static final String KIND_VALUE_WL = "WebSphereLibertyApplication";
    public static final String API_VERSION_VALUE_WL = "liberty.websphere.ibm.com/v1";
    public static final String MANAGE_TLS_VALUE_WL = "manageTLS: true";
    public static final String LICENSE_ATTRIBUTE_VALUE_WL = "license:";
    /**
     * The embedded newlines and four-space indents place the commented-out lines under the license
     * key in the generated YAML.
     */
    public static final String LICENSE_ACCEPT_VALUE_WL = "accept: false #You must set this value to true and add the appropriate license information. See: https://www.ibm.com/docs/en/was-liberty/core?topic=resources-webspherelibertyapplication-custom-resource#cfg-r-crd-wl__license\n    #edition: IBM WebSphere Application Server\n    #metric: Virtual Processor Core (VPC)\n    #productEntitlementSource: IBM WebSphere Hybrid Edition";

    public static final String KIND_VALUE_OL = "OpenLibertyApplication";
    public static final String API_VERSION_VALUE_OL = "apps.openliberty.io/v1";
    public static final String MANAGE_TLS_VALUE_OL = "manageTLS: false";
    /**
     * Empty values make the license placeholders disappear for the openLiberty target instead of
     * being filled.
     */
    public static final String LICENSE_ATTRIBUTE_VALUE_OL = "";
    public static final String LICENSE_ACCEPT_VALUE_OL = "";

    private List<String> featureList = new ArrayList<String>();

    /**
     * Index-aligned with TEMPLATES; every mutator replaces entries here in place, so the list
     * always holds the latest text.
     */
    ArrayList<String> libertyFiles = new ArrayList<String>();
    /**
     * Set only by updateContent; createOpertorFiles uses it to name both archives and the top
     * folder inside the tar.
     */
    String appName = null;
    String kind = null;
    String apiVersion = null;
    String license_attribute = null;
    String license_accept = null;
    String manageTLS = null;

    public LibertyArtifactsProducer() {

        // The k8s templates come from a different resource root, e.g. "k8s/route.yaml" loads
        // "migration_twas/pipeline/k8s/route.yaml", while "kustomize/base/configmap.yaml" loads
        // "migration/kustomize/base/configmap.yaml".
        for (int i = 0; i < LibertyArtifactsProducer.TEMPLATES.length; i++) {
            if (LibertyArtifactsProducer.TEMPLATES[i].startsWith("k8s"))
                addTemplateContent("migration_twas/pipeline/" + LibertyArtifactsProducer.TEMPLATES[i]);
            else
                addTemplateContent("migration/" + LibertyArtifactsProducer.TEMPLATES[i]);
        }
    }

    /*
     * Add the specific template to the yaml files content, prefixed with the comment information
     */
    @SuppressWarnings("boxing")
    private void addTemplateContent(String templateName) {
        // getResourceAsStream gives null for a missing resource; the copy then throws, the catch
        // logs it, and no entry is added for that template.
        InputStream is = LibertyArtifactsProducer.class.getClassLoader().getResourceAsStream(templateName);
        try {

            StringWriter writer = new StringWriter();
            IOUtils.copy(is, writer);
            // The header is two YAML comment lines, the notice and then the current time, so the
            // template below it still parses as YAML.
            String commentHeading = hashComment("Generated by IBM TransformationAdvisor");
            commentHeading += hashComment(getTimeStamp());

            // Add to the list in the right order
            libertyFiles.add(commentHeading + writer.toString());

        } catch (Exception e) {
            Logger.error("Unable to read the Liberty Operator template: " + templateName);
        } finally {
            // Runs on success and failure alike, so the classpath stream is released even when
            // reading fails.
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.info(e);
                }
        }
    }

    /**
     * Set variables specific to an application
     *
     */
    public void updateContent(String application, JsonObject variables) {

        // Lowercased before substitution, e.g. "MyApp" becomes "myapp", because Kubernetes
        // resource names must be lowercase.
        appName = application.toLowerCase();

        // Both start empty, so if the sensitiveVariables key is absent the secret placeholder is
        // replaced with nothing.
        String configMapData = "";
        String secretData = "";
        for (String key : variables.keySet()) {
            if (key.equals(SENSITIVE_VARIABLE_KEY)) {
                JsonArray varNameSet = variables.get(key).getAsJsonArray();
                if (!varNameSet.isEmpty()) {
                    // Each name becomes a secret key awaiting a value; the trailing newline plus
                    // two spaces indents the next entry under the same map.
                    for (JsonElement varName : varNameSet)
                        secretData += varName.getAsString() + ": <REPLACE_WITH_BASE64_ENCODED_DATA>\n  ";
                } else {
                    // An empty array leaves a YAML comment in the secret instead of an empty map
                    // body.
                    secretData = "# No sensitive data variables found";
                }
            } else {
                // Example: {"DB_HOST":"db","sensitiveVariables":["DB_PASS"]} gives configMapData
                // "DB_HOST: \"db\"\n  " and secretData "DB_PASS:
                // <REPLACE_WITH_BASE64_ENCODED_DATA>\n  ".
                configMapData += key + ": \"" + variables.get(key).getAsString() + "\"\n  ";
            }
        }

        for (int idx = 0; idx < LibertyArtifactsProducer.TEMPLATES.length; idx++) {
            String content = libertyFiles.get(idx);
            // String.replace substitutes every occurrence, and once a token is gone a later call
            // finds nothing to change.
            content = content.replace(APPLICATION_PLACEHOLDER, appName);
            if (content.contains(CONFIGMAP_DATA_PLACEHOLDER))
                content = content.replace(CONFIGMAP_DATA_PLACEHOLDER, configMapData);
            if (content.contains(SECRET_DATA_PLACEHOLDER))
                content = content.replace(SECRET_DATA_PLACEHOLDER, secretData);
            libertyFiles.set(idx, content);
        }
    }

    /**
     * Set the Liberty operator type values in the files
     *
     */
    public void setLibertyOperatorType(String targetEnv) {

        // These fields hold the operator values last written into the files: the Open Liberty
        // ones for an openLiberty target, the WebSphere Liberty ones otherwise.
        boolean openLiberty = "openLiberty".equals(targetEnv);
        kind = openLiberty ? KIND_VALUE_OL : KIND_VALUE_WL;
        apiVersion = openLiberty ? API_VERSION_VALUE_OL : API_VERSION_VALUE_WL;
        license_attribute = openLiberty ? LICENSE_ATTRIBUTE_VALUE_OL : LICENSE_ATTRIBUTE_VALUE_WL;
        license_accept = openLiberty ? LICENSE_ACCEPT_VALUE_OL : LICENSE_ACCEPT_VALUE_WL;
        manageTLS = openLiberty ? MANAGE_TLS_VALUE_OL : MANAGE_TLS_VALUE_WL;

        // Every file is scanned; those lacking a token are left unchanged, and a second call with
        // another target has no effect once the tokens are gone.
        IntStream.range(0, LibertyArtifactsProducer.TEMPLATES.length)
        .forEach((int idx) -> {
            String content = libertyFiles.get(idx);
            content = content.replace(KIND_PLACEHOLDER, kind);
            content = content.replace(API_VERSION_PLACEHOLDER, apiVersion);
            content = content.replace(LICENSE_ATTRIBUTE_PLACEHOLDER, license_attribute);
            content = content.replace(LICENSE_ACCEPT_PLACEHOLDER, license_accept);
            content = content.replace(MANAGE_TLS_PLACEHOLDER, manageTLS);
            libertyFiles.set(idx, content);
        });
    }

    /**
     * Return all the Liberty files
     * 
     * @return the Liberty files
     */
    public ArrayList<String> getLibertyFiles() {
        // Returns the live list, not a copy, so a caller's edits are seen by the later replace and
        // archive steps.
        return libertyFiles;
    }

    /**
     * Set the replicas
     * 
     */
    public void setReplicas(int minReplicas, int maxReplicas) {
        // Example: min 2 and max 5 turn "replicas: 1" into an autoscaling block with those bounds,
        // an 80 percent CPU target and a one-CPU request; the indents assume the line sits two
        // spaces into the spec.
        if (minReplicas != maxReplicas) {
            StringBuilder autoScalingSetting = new StringBuilder("autoscaling:");
            autoScalingSetting.append("\n    minReplicas: " + minReplicas);
            autoScalingSetting.append("\n    maxReplicas: " + maxReplicas);
            autoScalingSetting.append("\n    targetCPUUtilizationPercentage: 80");
            autoScalingSetting.append("\n  resources:");
            autoScalingSetting.append("\n    requests:");
            autoScalingSetting.append("\n      cpu: 1");
            IntStream.range(0, LibertyArtifactsProducer.TEMPLATES.length)
            .forEach((int idx) -> {
                String content = libertyFiles.get(idx);
                content = content.replace(REPLICAS_PLACEHOLDER, autoScalingSetting);
                libertyFiles.set(idx, content);
            });
        } else if (minReplicas != 1) {
            // Equal counts give a fixed replica line, e.g. 3 and 3 give "replicas: 3"; equal
            // counts of 1 leave the template's line as it is.
            IntStream.range(0, LibertyArtifactsProducer.TEMPLATES.length)
            .forEach((int idx) -> {
                String content = libertyFiles.get(idx);
                content = content.replace(REPLICAS_PLACEHOLDER, "replicas: " + minReplicas);
                libertyFiles.set(idx, content);
            });
        }
    }

    /**
     * Return keys and yaml files as a JSON object
     * 
     * @return the key value files
     */
    public JsonObject getOperatorFilesAsJson() {
        // Keys are the relative template paths, so a client can rebuild the folder layout from the
        // JSON alone.
        JsonObject opFiles = new JsonObject();
        IntStream.range(0, LibertyArtifactsProducer.TEMPLATES.length)
        .forEach((int idx) -> {
            opFiles.addProperty(LibertyArtifactsProducer.TEMPLATES[idx], libertyFiles.get(idx));
        });
        return opFiles;
    }

    /**
     * The entry is named by the file name alone, so the zip holds the tar at its root with no
     * folders.
     */
    private void addFileToZipFile(ZipOutputStream zipStream, File file) throws IOException {
        ZipEntry zipEntry = new ZipEntry(file.getName());
        try (FileInputStream fis = new FileInputStream(file)) {

            zipStream.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zipStream.write(bytes, 0, length);
            }

            zipStream.closeEntry();
        }
    }

    /**
     * 
     * Write the operator files out.
     * 
     * @param fullMigrationPath the path to write the operator templates into
     * @return the packaged archive file
     */
    public File createOpertorFiles(String fullMigrationPath) {
        // updateContent must run first, since appName names the archives and the folder inside the
        // tar.
        TarArchiveOutputStream taos = null;
        // Create a migration directory for the operator files
        // constructing the zip
        File fullMigrationPathFile = new File(fullMigrationPath);
        String migrationPath = fullMigrationPathFile.getAbsolutePath() + File.separator + "migration";
        File migrationPathDir = new File(migrationPath);
        // mkdir creates only the last level, so fullMigrationPath itself must already exist.
        if (!migrationPathDir.exists())
            migrationPathDir.mkdir();

        String compressionPath = fullMigrationPathFile.getAbsolutePath() + File.separator + appName;
        String opPackageTar = compressionPath + "-v1.0.0.tar";
        String opPackageZip = compressionPath + "-v1.0.0.tgz";
        try {
            // POSIX long-file mode lets entry names exceed the classic 100-character tar limit.
            taos = new TarArchiveOutputStream(new FileOutputStream(opPackageTar));
            taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);

            // FileUtils.toFile returns null unless the resource resolves to a file: URL; the
            // resulting exception is caught per entry by addFilesToArchive.
            BiFunction<String[],Integer,Void> addOperatorDirFunc = (String[] filepath, Integer idx) -> {
                String srcFile = FileUtils.toFile(LibertyDockerfileProducer.class.getClassLoader()
                        .getResource(
                                "migration/" + filepath[1] /* relative path */))
                        .getPath();
                Logger.info("Copying dir src:" + srcFile + "  dest:" + filepath[0]);
                try {
                    FileUtils.copyDirectory(new File(srcFile), new File(filepath[0]) /* new dir in the current path */);
                } catch (IOException e) {
                    Logger.error(e, "Error adding dir to tar archive");
                }
                return null;
            };
            // The directory pass runs first; Files.write does not create missing parent folders,
            // so each template's folder must exist under migration before the file pass writes
            // into it.
            String[] files = LibertyArtifactsProducer.TEMPLATE_DIRS;
            addFilesToArchive(taos, files, fullMigrationPathFile, addOperatorDirFunc);

            BiFunction<String[],Integer,Void> addOperatorFileFunc = (String[] filepath, Integer idx) -> {
                try {
                    // Writes the filled text from libertyFiles at the same index, overwriting the
                    // raw copy from the directory pass.
                    Files.write(Paths.get(filepath[0]), libertyFiles.get(idx).getBytes());
                } catch (IOException e) {
                    Logger.error(e, "Error adding file to tar archive");
                }
                return null;
            };
            files = LibertyArtifactsProducer.TEMPLATES;
            addFilesToArchive(taos, files, fullMigrationPathFile, addOperatorFileFunc);

        } catch (Exception e) {
            Logger.error(e, "Cannot add operator files to migration bundle: " + fullMigrationPathFile);
        } finally {
            if (taos != null) {
                try {
                    taos.close();
                } catch (IOException e) {
                    Logger.info("Error closing tar archive", e);
                }
            }
        }
        // creating the zip for the operator files
        ZipOutputStream zipOS = null;
        // The zip step runs even when the tar step logged an error, and the returned file is the
        // .tgz path whether or not it was written.
        try {
            zipOS = new ZipOutputStream(new FileOutputStream(opPackageZip));

            File tarFile = new File(opPackageTar);

            addFileToZipFile(zipOS, tarFile);

        } catch (FileNotFoundException e) {
            Logger.error(e, "Error creating zip archive");
        } catch (IOException e) {
            Logger.error(e, "Error creating zip archive");
        } finally {
            if (zipOS != null) {
                try {
                    zipOS.close();
                } catch (IOException e) {
                    Logger.info("Error closing zip archive", e);
                }
            }
        }
        return new File(opPackageZip);
    }

    /**
     * For each entry, the path under migration is built, the supplied function creates it on disk,
     * and whatever then exists there is added to the tar.
     */
    private void addFilesToArchive(TarArchiveOutputStream taos, String[] files, File fullMigrationPathFile,
            BiFunction<String[],Integer,Void> addFunction) {
        IntStream.range(0, files.length)
        .forEach((int idx) -> {
            String template = files[idx];
            // write content to a temp file to be zipped
            String filepath = fullMigrationPathFile.getPath() + File.separator + "migration" + File.separator + template;
            try {
                addFunction.apply(new String[] { filepath, template }, idx);
            } catch (Exception e) {
                Logger.error("failed to create " + template);
            }
            File currentFile = new File(filepath);
            String parentFilename = currentFile.getParentFile().getName();
            String dir = appName;
            // A regular file is filed by its immediate parent folder, e.g.
            // "kustomize/overlays/dev/secret.yaml" becomes "myapp/operator/dev/secret.yaml"; a
            // directory is placed straight under appName.
            if (currentFile.isFile())
                dir += File.separator + "operator" + File.separator + parentFilename;
            try {
                addToArchiveCompression(taos, currentFile, dir);
            } catch (IOException e) {
                Logger.error(e);
            }
        });
    }

    /**
     * Each entry name is the parent's entry plus the file's own name, so recursion rebuilds the
     * directory tree inside the tar.
     */
    private static void addToArchiveCompression(TarArchiveOutputStream out, File file, String dir) throws IOException {
        String entry = dir + File.separator + file.getName();
        if (file.isFile()) {
            // The entry takes its size from the file, so the full content must be copied before
            // closeArchiveEntry is called.
            out.putArchiveEntry(new TarArchiveEntry(file, entry));
            try (FileInputStream in = new FileInputStream(file)) {
                IOUtils.copy(in, out);
            }
            out.closeArchiveEntry();
        } else if (file.isDirectory()) {
            // listFiles gives null on an I/O error, in which case the directory contributes no
            // entries.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToArchiveCompression(out, child, entry);
                }
            }
        } else {
            Logger.error(file.getName() + " is not supported");
        }
    }

    private String getTimeStamp() {
        // Date.toString formats the moment in the local time zone, e.g. "Mon Jan 01 12:00:00 UTC
        // 2024".
        Date timeStamp = new Date(System.currentTimeMillis());
        return timeStamp.toString();
    }

    /**
     * Example: "abc" becomes "# abc\n", a complete YAML comment line.
     */
    private String hashComment(String text) {
        return "# " + text + "\n";
    }

    /**
     * Update feature list
     */
    public void setFeatures(List<String> featureList) {
        // The list is stored as given, not copied.
        this.featureList = featureList;
    }

    /**
     * Return feature list
     */
    public List<String> getFeatures() {
        return featureList;
    }

    /**
     * For testing only. Run and view the results
     */
    public static void main(String[] args) {
        // Prints the templates as loaded by the constructor, with their placeholders intact,
        // because no update method is called before printing.
        System.out.println("Liberty Helm Charts Producer");
        LibertyArtifactsProducer lhcp = new LibertyArtifactsProducer();
        System.out.println("--------------- Helm Charts -------------------");
        ArrayList<String> results = lhcp.getLibertyFiles();
        results.forEach((String result) -> {
            System.out.println(result);
        });

        System.out.println("--------------- JSON -------------------");
        System.out.println(lhcp.getOperatorFilesAsJson());

        lhcp.createOpertorFiles("C:\\Rubbish3\\helm");
    }

}
