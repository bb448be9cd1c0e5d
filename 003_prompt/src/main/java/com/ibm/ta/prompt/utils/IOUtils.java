package com.ibm.ta.prompt.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.tinylog.Logger;

public class IOUtils {

	/**
	 * Determine if the given string represents a valid directory.
	 * 
	 * @param directory {@link String}
	 * @return boolean
	 */
	public static boolean isValidDirectory(String directory) {
		if (directory == null) {
			Logger.error("Directory cannot be null");
			return false;
		}
		Path dirPath = Paths.get(directory);
		if (!Files.exists(dirPath)) {
			Logger.error("Directory does not exist");
			return false;
		}
		if (!Files.isDirectory(dirPath)) {
			Logger.error("Directory is not a valid directory");
			return false;
		}
		return true;
	}

	/**
	 * Determine if the given string represents a valid file.
	 * 
	 * @param file
	 * @return boolean
	 */
	public static boolean isValidFile(String file) {
		if (file == null) {
			Logger.error("File cannot be null");
			return false;
		}
		Path filePath = Paths.get(file);
		if (!Files.exists(filePath)) {
			Logger.error("File does not exist");
			return false;
		}
		if (!Files.isRegularFile(filePath)) {
			Logger.error("File is not a valid file");
			return false;
		}
		return true;
	}

	/**
	 * Test if the upload file has a zip entry and contains no manifest entry.
	 * 
	 * @param fileInputStream
	 * @return boolean
	 */
	public static boolean isUploadFileZipFile(InputStream fileInputStream) {
		// True only when at least one entry is read and none is META-INF/MANIFEST.MF. An empty
		// stream, a non-zip stream, a jar with a manifest or any read error all give false.
		// Closing the ZipInputStream also closes the caller's stream.
		ZipInputStream zis = null;
		boolean ofTypeZip = false;
		try {
			zis = new ZipInputStream(fileInputStream);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				ofTypeZip = true;
				if ("META-INF/MANIFEST.MF".equals(ze.getName())) {
					ofTypeZip = false;
					break;
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (zis != null)
					zis.close();
			} catch (IOException e) {
				if (Logger.isDebugEnabled())
					Logger.error(e.getMessage());
			}
		}
		return ofTypeZip;
	}

	/**
	 * Copy a directory and its contents.
	 * 
	 * @param srcPath  {@link Path} The source directory path.
	 * @param destPath {@link Path} The target directory.
	 * @return boolean true if successful, otherwise false
	 */
	public static boolean copyDirectory(Path srcPath, Path destPath) {
		return copyDirectory(srcPath, destPath, false);
	}

	/**
	 * Copy a directory and its contents.
	 * 
	 * @param srcPath   {@link Path} The source directory path.
	 * @param destPath  {@link Path} The target directory.
	 * @param overwrite boolean Provide true to force delete existing files.
	 * @return boolean true if successful, otherwise false
	 */
	public static boolean copyDirectory(Path srcPath, Path destPath, boolean overwrite) {
		/**
		 * Remove a non empty destination directory when overwriting, otherwise fail.
		 */
		if (Files.isDirectory(destPath) && !IOUtils.isDirEmpty(destPath)) {
			if (overwrite) {
				Logger.warn("Destination is a non empty directory, overwriting entire directory");
				if (!IOUtils.deleteDirectory(destPath)) {
					Logger.error("Destination is a non empty directory and unable to overwrite");
					return false;
				}
			} else {
				Logger.error("Unable to copy because destination is a non empty directory");
				return false;
			}
		}
		boolean success = false;
		try (Stream<Path> walk = Files.walk(srcPath)) {
			// Files.walk yields a directory before its contents, so each target directory exists
			// before files are copied into it. The first entry is srcPath itself, which maps to
			// destPath. An existing empty destPath is replaced, which is why only a non-empty one
			// is rejected above. allMatch stops at the first failed copy and leaves a partial
			// tree.
			success = walk.map(source -> {
				Path destination = destPath.resolve(srcPath.relativize(source));
				try {
					Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					Logger.warn("IOException copying directory: " + srcPath + "  " + destPath);
					if (Logger.isDebugEnabled())
						Logger.error(e.getMessage());
					return false;
				}
				return true;
			}).allMatch(Boolean::valueOf);
		} catch (IOException e) {
			Logger.warn("IOException copying directory: " + srcPath + "  " + destPath);
			if (Logger.isDebugEnabled())
				Logger.error(e.getMessage());
			return false;
		}
		return success && Files.exists(destPath);
	}

	/**
	 * Delete a directory and its content.
	 * 
	 * @param dir {@link Path} The directory path.
	 * @return boolean
	 */
	public static boolean deleteDirectory(Path dir) {
		try (Stream<Path> walk = Files.walk(dir)) {
			// Reverse order puts every child before its parent, so files are deleted before the
			// directory holding them. File::delete results are ignored, and success is judged only
			// by whether dir is gone. A missing dir makes walk throw, which returns false.
			walk
		      .sorted(Comparator.reverseOrder())
		      .map(Path::toFile)
		      .forEach(File::delete);
		} catch (IOException e) {
			Logger.warn("Directory was not fully cleaned up: " + dir);
			if (Logger.isDebugEnabled())
				Logger.error(e.getMessage());
			return false;
		}
		return !Files.exists(dir);
	}

	/**
	 * Check if directory is empty. Returns false if error.
	 * 
	 * @param path
	 * @return boolean
	 */
	public static boolean isDirEmpty(Path path) {
		try {
			// Non-directories and I/O errors both return false, the same as a non-empty directory.
			if (!Files.isDirectory(path))
				return false;
			try (DirectoryStream<Path> directory = Files.newDirectoryStream(path)) {
				return !directory.iterator().hasNext();
			}
		} catch (IOException e) {
			Logger.error("Exception when check if directory is empty");
			return false;
		}
	}
	
	/**
	 * Search a text file for text.
	 * 
	 * @param filePath   {@link Path} The path to the file to be searched.
	 * @param searchText {@link String} The text to search for.
	 * @return long Count of lines containing the text, otherwise 0.
	 */
	public static long fileContains(Path filePath, String searchText) {
		try (Stream<String> stream = Files.lines(filePath)) {
			// Counts matching lines, not occurrences; an I/O error, or bytes that are not UTF-8,
			// give 0, the same as no match.
			return stream.filter(line -> line.contains(searchText)).count();
		} catch (IOException | UncheckedIOException e) {
			if (Logger.isDebugEnabled())
				Logger.error(e.getMessage());
		}
		return 0;
	}
	
	/**
	 * Gather all file paths under a given directory (including sub directories).
	 * 
	 * @param path {@link Path} The base path to use for the listing.
	 * @return {@link List} Of all found files under the base.
	 * @throws IOException If an I/O error occurs while walking the path.
	 */
	public static List<Path> listFiles(Path path) throws IOException {
		List<Path> result;
		try (Stream<Path> walk = Files.walk(path)) {
			// Only regular files are listed; directories, including path itself, are left out.
			result = walk.filter(candidate -> Files.isRegularFile(candidate)).collect(Collectors.toList());
		}
		return result;
	}

	private IOUtils() {
	}

}
