package com.renvalor.ycrash.storage;

import com.google.gson.Gson;
import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.util.YCUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * The storage of incidents and their files: the S3 bucket that storage.xml configures, else the
 * local disk. Incidents are kept under rootDir()/OU/year/month/day/..., the M3 ones likewise under
 * m3RootDir(). Paths are built by the callers with separator(). Failures are thrown, those of the
 * disk as UncheckedIOException.
 */
public class StoreMan {

	public static final String INCIDENTS_DIR = "incidents";
	public static final String M3_INCIDENTS_DIR = "m3-incidents";
	/** The OU of a deployment without orgs, as the enterprise edition. */
	public static final String DEFAULT_OU = "default";
	/** The application of incidents that name none. */
	public static final String DEFAULT_APP = "default";
	/** The attribute of CalendarIncidentBuilder.CHILD_REQUEST. */
	private static final String CHILD_REQUEST = "childRequest";
	private static final DateTimeFormatter TIME_FOLDER = DateTimeFormatter.ofPattern("HH-mm-ss");

	private final StorageHandler storageHandler;
	private Org org;

	public StoreMan(StorageHandler storageHandler) {
		this.storageHandler = storageHandler;
	}

	/**
	 * The configured storage, for the org (null where there are no orgs).
	 */
	public StoreMan(Org org) {
		this(StorageConfigurations.isS3Configured() ? new S3StorageHandler() : LocalDiskHandler.getInstance());
		this.org = org;
	}

	/**
	 * The configured storage, for the org of the request's session.
	 */
	public static StoreMan getInstance(HttpServletRequest request) {
		return new StoreMan(CloudUtil.getOrg(request));
	}

	public static StoreMan getLocalDisk() {
		return new StoreMan(LocalDiskHandler.getInstance());
	}

	public StorageHandler getStorageHandler() {
		return storageHandler;
	}

	public boolean isRemoteStorage() {
		return storageHandler.isRemote();
	}

	public String separator() {
		return storageHandler.separator();
	}

	public String rootDir() {
		return root(INCIDENTS_DIR);
	}

	public String m3RootDir() {
		return root(M3_INCIDENTS_DIR);
	}

	/**
	 * At the top of the bucket, or in the upload folder on disk.
	 */
	private String root(String name) {
		if (isRemoteStorage()) {
			return name;
		}
		String uploadDir = FileUtil.getUploadDirAbsFilePath();
		return new File(uploadDir == null ? "." : uploadDir, name).getAbsolutePath();
	}

	/**
	 * The folder of the org's incidents (the org's id); with no org given, that of this
	 * StoreMan's org, and DEFAULT_OU without one.
	 */
	public String defaultOU(Org org) {
		Org ouOrg = org != null ? org : this.org;
		return ouOrg == null ? DEFAULT_OU : String.valueOf(ouOrg.getOrgId());
	}

	/**
	 * The application that an incident is kept for: the given one, else DEFAULT_APP.
	 */
	public static String appName(String app) {
		return StringUtil.isValid(app) ? app : DEFAULT_APP;
	}

	/**
	 * The folder, with the separator at its end, of the incident that the request names by its
	 * parameters ts (yyyy-MM-dd'T'HH-mm-ss) and de (device), for the request's org:
	 * rootDir/OU/year/month/day/device/workflow/HH-mm-ss/. A request that carries a child request
	 * gives the child's folder, so that what is stored for it lands in the child's incident.
	 */
	public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow) {
		Object child = request.getAttribute(CHILD_REQUEST);
		HttpServletRequest incident = child instanceof HttpServletRequest ? (HttpServletRequest) child : request;
		LocalDateTime at = YCFinServlet.getCreateAt(incident.getParameter("ts"));
		String sep = separator();
		return new StringBuilder(rootDir()).append(sep).append(defaultOU(CloudUtil.getOrg(incident))).append(sep)
				.append(at.getYear()).append(sep).append(YCUtil.getObsoluteValue(at.getMonthValue())).append(sep)
				.append(YCUtil.getObsoluteValue(at.getDayOfMonth())).append(sep).append(incident.getParameter("de"))
				.append(sep).append(workflow.folderName()).append(sep).append(at.format(TIME_FOLDER)).append(sep);
	}

	/**
	 * When the incident stored at the path (its folder, or with isFile a file in it) happened,
	 * from the folders' names .../year/month/day/device/workflow/HH-mm-ss.
	 */
	public WhereWhenWho generateWWW(String path, boolean isFile) {
		List<String> names = Arrays.stream(path.split(Pattern.quote(separator()))).filter(StringUtil::isValid)
				.collect(Collectors.toList());
		int time = names.size() - (isFile ? 2 : 1);
		String yy = names.get(time - 5);
		String mm = names.get(time - 4);
		LocalDateTime dateTime = LocalDateTime.parse(yy + "-" + mm + "-" + names.get(time - 3) + "T" + names.get(time).replace("-", ":"));
		return new WhereWhenWho(yy, mm, dateTime);
	}

	/**
	 * The metadata of the incident in the folder; null when it has none.
	 */
	public MetaData readMetaData(String dir) {
		List<String> lines = read(filePath(dir, YCrashDataType.META_DATA.fileName()));
		return lines == null ? null : new Gson().fromJson(String.join("\n", lines), MetaData.class);
	}

	/**
	 * The notes of the incident in the folder; null when it has none.
	 */
	public Notes readNotes(String dir) {
		List<String> lines = read(filePath(dir, YCrashDataType.NOTES.fileName()));
		return lines == null ? null : NotesParser.parse(lines);
	}

	/**
	 * The file in the folder, whose path may end with the separator or not.
	 */
	public String filePath(String dir, String fileName) {
		return dir.endsWith(separator()) ? dir + fileName : dir + separator() + fileName;
	}

	public void create(String path, InputStream iStream) {
		unchecked(() -> {
			storageHandler.create(path, iStream);
			return null;
		});
	}

	/**
	 * Adds the lines at the end of the file, which is created when missing.
	 */
	public void createOrAppend(String path, List<String> lines) {
		List<String> content = new ArrayList<>();
		List<String> existing = read(path);
		if (existing != null) {
			content.addAll(existing);
		}
		content.addAll(lines);
		create(path, new ByteArrayInputStream((String.join("\n", content) + "\n").getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The file's lines; null when there is no such file.
	 */
	public List<String> read(String path) {
		return unchecked(() -> storageHandler.read(path));
	}

	public boolean doesFileExist(String path) {
		return storageHandler.doesFileExist(path);
	}

	/**
	 * Deletes a file or an empty folder.
	 */
	public void delete(String path) {
		unchecked(() -> {
			storageHandler.delete(path);
			return null;
		});
	}

	/**
	 * Deletes a folder with everything in it.
	 */
	public void deleteFolder(String path) {
		unchecked(() -> {
			storageHandler.deleteFolder(path);
			return null;
		});
	}

	/**
	 * Adds to leaves every folder under dir that holds no folder (an incident's folder).
	 */
	public void getLeafDirectories(String dir, List<String> leaves) {
		for (String name : storageHandler.subFolders(dir)) {
			String folder = dir + separator() + name;
			int found = leaves.size();
			getLeafDirectories(folder, leaves);
			// A folder that has folders adds at least one of them.
			if (leaves.size() == found) {
				leaves.add(folder);
			}
		}
	}

	/**
	 * The smallest number that names a folder right in dir (the first year, month or day); 0 when
	 * no folder has a number as its name. folderLength is not needed for it.
	 */
	public int minFolderName(String dir, int folderLength) {
		return storageHandler.subFolders(dir).stream().filter(name -> name.matches("\\d{1,9}"))
				.mapToInt(Integer::parseInt).min().orElse(0);
	}

	private interface IOCall<T> {
		T call() throws IOException;
	}

	private static <T> T unchecked(IOCall<T> ioCall) {
		try {
			return ioCall.call();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
