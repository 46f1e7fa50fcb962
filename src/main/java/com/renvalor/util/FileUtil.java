package com.renvalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Files of the program. Settings files are looked up in the upload folder (-DuploadDir) first,
 * then on the class path, where the upload folder is added by LCFilter.
 */
public class FileUtil {

	private static final Logger s_logger = LogManager.getLogger(FileUtil.class);

	public static final String UPLOAD_DIR = "uploadDir";
	public static final String STORAGE_PROPERTIES = "storage.xml";
	public static final String GCS_STORAGE_PROPERTIES = "gcs-storage.json";
	public static final String PAYMENT_PROPERTIES = "payment.xml";
	public static final String ARCHIVED_DIR = "archived";
	public static final String SHARED_DIR = "shared";
	private static final DateTimeFormatter TODAY_FORMAT = DateTimeFormatter.ofPattern("yyyy" + File.separator + "MM" + File.separator + "dd");

	public static String getUploadDir() {
		return System.getProperty(UPLOAD_DIR);
	}

	public static String getUploadDirAbsFilePath() {
		String uploadDir = getUploadDir();
		return StringUtil.isValid(uploadDir) ? new File(uploadDir).getAbsolutePath() : null;
	}

	/**
	 * The folder that uploaded files are archived in, ending with the separator.
	 */
	public static String getArchivedDir() {
		return uploadSubDir(ARCHIVED_DIR);
	}

	/**
	 * The folder of files shared through report links, ending with the separator.
	 */
	public static String getSharedDir() {
		return uploadSubDir(SHARED_DIR);
	}

	private static String uploadSubDir(String name) {
		String uploadDir = getUploadDirAbsFilePath();
		return (uploadDir == null ? "." : uploadDir) + File.separator + name + File.separator;
	}

	/**
	 * Creates today's folder under the shared folder (yyyy/MM/dd) and returns it, ending with the
	 * separator.
	 */
	public static String createTodaysSharedDir() {
		String dir = getSharedDir() + LocalDate.now().format(TODAY_FORMAT) + File.separator;
		new File(dir).mkdirs();
		return dir;
	}

	/**
	 * Copies a file into today's shared folder and returns the copy's path.
	 */
	public static String copyFileToSharedDrive(String filePath) throws IOException {
		Path source = Paths.get(filePath);
		Path target = Paths.get(createTodaysSharedDir(), source.getFileName().toString());
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
		return target.toString();
	}

	public static void createParentDirectory(String filePath) {
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	public static String getFileName(String filePath) {
		if (filePath == null) {
			return null;
		}
		return new File(filePath).getName();
	}

	/**
	 * The file's lines, in its detected charset; with deDuplicateRead equal lines share one String.
	 */
	public static List<String> readFileContents(String filePath, boolean deDuplicateRead) throws IOException {
		return UncompressedContentReader.read(filePath, deDuplicateRead);
	}

	public static boolean isTarFile(String fileName) {
		return fileName != null && fileName.toLowerCase().endsWith(".tar");
	}

	/**
	 * True when the lower-cased input ends with the given suffix, e.g. "gc.log.zip" and ".zip".
	 */
	public static boolean stringMacher(String input, String suffix) {
		return input != null && suffix != null && input.toLowerCase().endsWith(suffix.toLowerCase());
	}

	/**
	 * True when the settings file is in the upload folder or on the class path.
	 */
	public static boolean exists(String fileName) {
		return locate(fileName) != null || resource(fileName) != null;
	}

	/**
	 * Loads an XML properties file; null when it is missing or does not load.
	 */
	public static Properties loadProperties(String fileName) {
		try (InputStream iStream = open(fileName)) {
			if (iStream == null) {
				return null;
			}
			Properties properties = new Properties();
			properties.loadFromXML(iStream);
			return properties;
		} catch (Exception e) {
			s_logger.error("Failed to load properties " + fileName + ": " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}

	/**
	 * Reads a settings file as text; null when it is missing.
	 */
	public static String loadPropertiesBF(String fileName) {
		try (InputStream iStream = open(fileName)) {
			return iStream == null ? null : IOUtils.toString(iStream, StandardCharsets.UTF_8);
		} catch (Exception e) {
			s_logger.error("Failed to read " + fileName + ": " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}

	public static Properties loadStorageProperties() {
		return loadProperties(STORAGE_PROPERTIES);
	}

	public static Properties loadPaymentProperties() {
		return loadProperties(PAYMENT_PROPERTIES);
	}

	/**
	 * The Google Cloud Storage settings (its service account JSON); null when not configured.
	 */
	public static JSONObject loadGCSStorageProperties() {
		String json = loadPropertiesBF(GCS_STORAGE_PROPERTIES);
		return StringUtil.isValid(json) ? new JSONObject(json) : null;
	}

	/**
	 * Settings files in remote storage are kept as they are written, so the stream is handed on
	 * unchanged.
	 */
	public static InputStream decryptingConfigurationFile(String fileName, InputStream iStream) {
		return iStream;
	}

	private static InputStream open(String fileName) throws IOException {
		File file = locate(fileName);
		if (file != null) {
			return new FileInputStream(file);
		}
		java.net.URL url = resource(fileName);
		return url == null ? null : url.openStream();
	}

	private static File locate(String fileName) {
		if (!StringUtil.isValid(fileName)) {
			return null;
		}
		String uploadDir = getUploadDir();
		if (StringUtil.isValid(uploadDir)) {
			File file = new File(uploadDir, fileName);
			if (file.isFile()) {
				return file;
			}
		}
		File file = new File(fileName);
		return file.isAbsolute() && file.isFile() ? file : null;
	}

	private static java.net.URL resource(String fileName) {
		if (!StringUtil.isValid(fileName)) {
			return null;
		}
		ClassLoader loader = YCrashClassLoader.getInstance();
		java.net.URL url = loader == null ? null : loader.getResource(fileName);
		return url != null ? url : FileUtil.class.getClassLoader().getResource(fileName);
	}
}
