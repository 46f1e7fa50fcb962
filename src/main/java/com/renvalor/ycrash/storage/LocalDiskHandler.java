/*
 * Implements StorageHandler with java.nio and java.io calls on plain file paths, through one
 * shared instance that holds no state. Writes create missing parent folders and replace an
 * existing file. Reads return null when no file is at the path, and deletes of missing paths do
 * nothing.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The local disk as StoreMan's storage.
 */
public class LocalDiskHandler implements StorageHandler {

	private static final LocalDiskHandler s_instance = new LocalDiskHandler();

	public static LocalDiskHandler getInstance() {
		return s_instance;
	}

	@Override
	public String separator() {
		return File.separator;
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public void create(String path, InputStream iStream) throws IOException {
		FileUtil.createParentDirectory(path);
		Files.copy(iStream, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public List<String> read(String path) throws IOException {
		return doesFileExist(path) ? Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8) : null;
	}

	@Override
	public boolean doesFileExist(String path) {
		// isFile is false for a folder, so a folder at the path counts as no file here.
		return new File(path).isFile();
	}

	@Override
	public boolean doesFolderExist(String path) {
		// exists() is true for files too, as the interface's rule that anything at the path counts
		// requires.
		return new File(path).exists();
	}

	@Override
	public void delete(String path) throws IOException {
		Files.deleteIfExists(Paths.get(path));
	}

	@Override
	public void deleteFolder(String path) throws IOException {
		FileUtils.deleteDirectory(new File(path));
	}

	@Override
	public List<String> subFolders(String path) {
		List<String> names = new ArrayList<>();
		// listFiles gives null when the path is no folder or cannot be listed; the result is then
		// empty.
		File[] folders = new File(path).listFiles(File::isDirectory);
		if (folders != null) {
			for (File folder : folders) {
				names.add(folder.getName());
			}
		}
		return names;
	}
}
