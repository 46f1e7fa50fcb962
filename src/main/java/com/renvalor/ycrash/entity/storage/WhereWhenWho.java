package com.renvalor.ycrash.entity.storage;

import java.time.LocalDateTime;

/**
 * When a stored incident happened, as StoreMan.generateWWW reads it from the incident's folder.
 */
public class WhereWhenWho {

	/** The year and month as their folders are named, e.g. "2024" and "03". */
	public final String yy;
	public final String mm;
	public final LocalDateTime dateTime;

	public WhereWhenWho(String yy, String mm, LocalDateTime dateTime) {
		this.yy = yy;
		this.mm = mm;
		this.dateTime = dateTime;
	}
}
