// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * File helpers the steps use.
 */
public final class FileUtilities {
	private FileUtilities() {
	}

	/** Deletes a file, or a folder with everything in it. */
	public static void deletePath(String path) throws IOException {
		FileUtils.forceDelete(new File(path));
	}

	public static String getBaseName(String path) {
		return FilenameUtils.getBaseName(path);
	}

	/** The extension without the dot, in its own case. */
	public static String getFileExtension(String path) {
		return FilenameUtils.getExtension(path);
	}

	public static String getFilename(String path) {
		return FilenameUtils.getName(path);
	}

	/**
	 * The files of a folder whose names match a wildcard mask (such as *.csv), newest first or
	 * oldest first, at most limit of them (all when limit is below 1). Never null.
	 */
	public static File[] getValidFiles(String folder, String fileMask, boolean latestFirst, int limit) {
		File[] files = new File(folder).listFiles(f -> f.isFile() && FilenameUtils.wildcardMatch(f.getName(), fileMask));
		if (files == null)
			return new File[0];
		Comparator<File> byAge = Comparator.comparingLong(File::lastModified).thenComparing(File::getName);
		Arrays.sort(files, latestFirst ? byAge.reversed() : byAge);
		return limit > 0 && files.length > limit ? Arrays.copyOf(files, limit) : files;
	}

	/** Absolute paths of the files of a folder; never null. */
	public static List<String> listFiles(String folder) {
		List<String> paths = new ArrayList<String>();
		File[] files = new File(folder).listFiles(File::isFile);
		if (files != null)
			for (File f : files)
				paths.add(f.getAbsolutePath());
		return paths;
	}

	/** The paths whose whole text matches the regex. */
	public static List<String> splitFilesListRegex(List<String> paths, String regex) {
		return paths.stream().filter(p -> p.matches(regex)).collect(Collectors.toList());
	}

	public static void moveFileToDirectory(String file, String folder, boolean createFolder) throws IOException {
		FileUtils.moveFileToDirectory(new File(file), new File(folder), createFolder);
	}

	public static String readFileAsString(String path) throws IOException {
		return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
	}

	public static List<String> readFileAsList(String path) throws IOException {
		return FileUtils.readLines(new File(path), StandardCharsets.UTF_8);
	}

	public static void writeToFile(String path, String text) throws IOException {
		FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8);
	}

	/** Unzips a gzip file; the source is deleted afterwards only when deleteSource is true. */
	public static void ungzip(String gzipPath, String outputPath, boolean deleteSource) throws IOException {
		try (InputStream in = new GZIPInputStream(new FileInputStream(gzipPath));
				OutputStream out = new FileOutputStream(outputPath)) {
			IOUtils.copy(in, out);
		}
		if (deleteSource)
			deletePath(gzipPath);
	}
}
