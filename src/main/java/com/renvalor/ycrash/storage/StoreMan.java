package com.renvalor.ycrash.storage;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
