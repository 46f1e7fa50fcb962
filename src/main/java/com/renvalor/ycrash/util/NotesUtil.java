package com.renvalor.ycrash.util;

import com.google.gson.Gson;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.parser.NotesParser.ErrorType;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Writes the notes of incidents.
 */
public class NotesUtil {

	public static void writeErrorCountToNotes(StoreMan storeMan, ErrorType errorType, int count, StringBuilder dir) {
		updateNotes(storeMan, dir.toString(), notes -> notes.setErrorCount(errorType, count));
	}

	/**
	 * Applies the change to the notes of the incident in dir, which are new when it has none.
	 */
	public static void updateNotes(StoreMan storeMan, String dir, Consumer<Notes> change) {
		Notes notes = storeMan.readNotes(dir);
		if (notes == null) {
			notes = new Notes();
		}
		change.accept(notes);
		byte[] json = new Gson().toJson(notes).getBytes(StandardCharsets.UTF_8);
		storeMan.create(storeMan.filePath(dir, YCrashDataType.NOTES.fileName()), new ByteArrayInputStream(json));
	}
}
