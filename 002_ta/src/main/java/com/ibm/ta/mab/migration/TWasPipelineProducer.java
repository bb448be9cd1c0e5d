/*
 * Builds the <appName>-v1.0.0.tgz pipeline archive while the object is constructed. It finds the
 * 01-pipeline.yaml resource on the classpath, derives the pipeline template directory from its
 * path, and copies every file and directory under it to migration/pipeline, replacing
 * {APPLICATION} with appLabel. That copy is then written into the compressed tar.
 * updateResourcesYaml is a separate static helper that puts a repository value on a YAML file's
 * git placeholder line. IOExceptions are logged, not thrown, so the tgz can be absent afterwards.
 */
package com.ibm.ta.mab.migration;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.tinylog.Logger;

public class TWasPipelineProducer extends AbstractProducer {

    private static final String PIPELINE_YAML_TEMPLATE = "migration_twas/pipeline/openshift/01-pipeline.yaml";
    private static final String MIGRATION_TWAS_DIR = "migration_twas/pipeline";
    
    /**
     * Target for the processed template copy under fullMigrationPath; this whole directory is
     * archived.
     */
    public static final String MIGRATION_DIR = "migration/pipeline";
    public static final String GIT_REPLACEMENT_TOKEN = "{YOUR_GIT_ID}";
    public static final String PIPE_RUN_YAML_FILE = "pipeline/openshift/03-pipeline-run.yaml";
    
    private File pipelineTgzFile;

    public TWasPipelineProducer(String fullMigrationPath, String appName) {
        setAppName(appName);
        this.fullMigrationPath = fullMigrationPath;
        this.pipelineTgzFile = new File(fullMigrationPath + "/" + this.appName + "-v1.0.0.tgz");
        // Building happens here, so getPipelineTgzFile may name a file that was never written if
        // the template was missing or I/O failed.
        createPipelineTgzFile();
    }

    public File getPipelineTgzFile() {
        return pipelineTgzFile;
    }
    
    /**
     * A missing file is skipped silently; any line containing the token is replaced whole by "
     * value: <repo>" with four spaces of indent, so "  url: {YOUR_GIT_ID}" becomes "    value:
     * my-repo".
     */
    public static void updateResourcesYaml(String resourcesYaml, String repo) {
        if (new File(resourcesYaml).exists()) {
            Path path = Paths.get(resourcesYaml);
            try (Stream<String> lines = Files.lines(path)) {
                List<String> replaced = lines.map(line -> {
                    if (line.contains(GIT_REPLACEMENT_TOKEN)) {
                        line = "    value: " + repo;
                    }
                    return line;
                }).collect(Collectors.toList());
                Files.write(path, replaced);
            } catch (IOException ex) {
                Logger.error("Error updating resources.yaml: " + ex);
            }
        }
    }

    private void createPipelineTgzFile() {
        URL pipelineYamlUrl = TWasPipelineProducer.class.getClassLoader().getResource(PIPELINE_YAML_TEMPLATE);
        try {
            if (pipelineYamlUrl == null) {
                Logger.error(PIPELINE_YAML_TEMPLATE + " is not found in the classpath.");
            } else {
                String pipelineFilesDir = createPipelineFiles(pipelineYamlUrl);
                try (TarArchiveOutputStream out = getTarArchiveOutputStream(this.pipelineTgzFile)) {
                    // The star big-number mode lets entry sizes and numeric fields exceed the
                    // limits of the classic tar header.
                    out.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
                    addToArchiveCompression(out, new File(pipelineFilesDir), null);
                }
            }
        } catch (IOException ioe) {
            Logger.error(ioe, "Unable to create the compressed pipeline resource tar file.");
        }
    }
    
    private String createPipelineFiles(URL pipelineYamlUrl) throws IOException {
        String targetDir = fullMigrationPath + File.separator + MIGRATION_DIR;
        String templateFile = FileUtils.toFile(pipelineYamlUrl).getPath();
        // Cuts the known resource suffix from the file path and appends the pipeline directory. For
        // example, ".../migration_twas/pipeline/openshift/01-pipeline.yaml" gives
        // ".../migration_twas/pipeline". This needs the resource to be a plain file on disk.
        int templateDirLength = templateFile.length() - PIPELINE_YAML_TEMPLATE.length() + MIGRATION_TWAS_DIR.length();
        String templateDir = templateFile.substring(0, templateDirLength);
        Path start = Paths.get(templateDir);
        try (Stream<Path> stream = Files.walk(start, Integer.MAX_VALUE)) {
            // Sorting by path puts each directory before the paths inside it, since a parent path
            // is a prefix of its children.
            List<File> collect = stream.map(Path::toFile).sorted().collect(Collectors.toList());
            String relativePath = "";
            for (File item : collect) {
                // The template root maps to an empty relative path, so it becomes targetDir
                // itself.
                if (templateDirLength == item.getAbsolutePath().length()) {
                    relativePath = "";
                }
                else {
                    // Strips templateDir and its separator, so
                    // ".../pipeline/openshift/01-pipeline.yaml" gives
                    // "openshift/01-pipeline.yaml".
                    relativePath = item.getAbsolutePath().substring(templateDir.length()+1);
                }
                processPipelineTemplate(item, targetDir, relativePath);
            }
        }
        return targetDir;
    }

    /**
     * Mirrors one template entry at the same relative path: directories are created, and files are
     * read as UTF-8, have each {APPLICATION} replaced by appLabel and overwrite any existing
     * target.
     */
    private void processPipelineTemplate(File f, String targetDir, String relativePath) throws IOException {
        File targetFile = new File(targetDir + File.separator + relativePath);
        if (f.isDirectory()) {
            targetFile.mkdirs();
        } else {
            String content = FileUtils.readFileToString(f, "UTF-8").replace("{APPLICATION}", appLabel);
            FileUtils.writeStringToFile(targetFile, content, "UTF8");
        }
    }
    
}
