/*
 * Implements StorageHandler over one S3 bucket, whose name is read from StorageConfigurations when
 * the handler is made, using the client and key helpers inherited from S3StorageReader. Folders
 * exist only as key prefixes: deleting one deletes each key listed under it, and sub-folders come
 * from first-level keys that end with the separator.
 */
package com.renvalor.ycrash.storage;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.renvalor.util.S3StorageReader;
import com.renvalor.util.StorageConfigurations;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * The configured S3 bucket as StoreMan's storage: paths are the objects' keys.
 */
public class S3StorageHandler extends S3StorageReader implements StorageHandler {

	private final String bucketName = StorageConfigurations.bucketName();

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public void create(String path, InputStream iStream) throws IOException {
		// S3 needs the length before the upload, so the content is read first.
		byte[] bytes = IOUtils.toByteArray(iStream);
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(bytes.length);
		s3.putObject(bucketName, path, new ByteArrayInputStream(bytes), metadata);
	}

	@Override
	public List<String> read(String path) {
		// Existence is checked first so that a missing key gives null, as the interface requires,
		// rather than a read of a missing object.
		return doesFileExist(path) ? readStorageFileContents(bucketName, path, false) : null;
	}

	@Override
	public boolean doesFileExist(String path) {
		return doesObjectExist(bucketName, path);
	}

	@Override
	public boolean doesFolderExist(String path) {
		return doesFolderExist(bucketName, path);
	}

	@Override
	public void delete(String path) {
		deleteFile(bucketName, path);
	}

	@Override
	public void deleteFolder(String path) {
		for (String key : listings(bucketName, path)) {
			deleteFile(bucketName, key);
		}
	}

	@Override
	public List<String> subFolders(String path) {
		List<String> names = new ArrayList<>();
		for (String key : listingsFirstLevel(bucketName, path)) {
			if (key.endsWith(SEPARATOR)) {
				// Example: with SEPARATOR "/", key "incidents/12/2024/" gives folder
				// "incidents/12/2024" and name "2024".
				String folder = key.substring(0, key.length() - SEPARATOR.length());
				names.add(folder.substring(folder.lastIndexOf(SEPARATOR) + 1));
			}
		}
		return names;
	}
}
