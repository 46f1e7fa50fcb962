package io.cyrizo.parser;

import java.time.LocalDateTime;

/**
 * Reads what an application log tells about its lines.
 */
public interface ILogParser {

	/**
	 * The time at the start of the line, or null when it has none.
	 */
	LocalDateTime getTimeStamp(String line);
}
