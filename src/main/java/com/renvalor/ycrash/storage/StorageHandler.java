package com.renvalor.ycrash.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Where StoreMan keeps its files: file paths on the local disk, or keys in the configured bucket.
 */
public interface StorageHandler {

	String separator();

	boolean isRemote();

	/** Writes the file, replacing one that is there; folders are made as needed. */
	void create(String path, InputStream iStream) throws IOException;

	/** The file's lines; null when there is no such file. */
	List<String> read(String path) throws IOException;

	boolean doesFileExist(String path);

	/** True when anything, file or folder, is at the path. */
	boolean doesFolderExist(String path);

	/** Deletes a file or an empty folder. */
	void delete(String path) throws IOException;

	/** Deletes a folder with everything in it. */
	void deleteFolder(String path) throws IOException;

	/** The names of the folders right in the folder; empty when there are none. */
	List<String> subFolders(String path);
}
