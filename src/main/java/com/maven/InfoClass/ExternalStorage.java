/*
 * Builds a new map of storage roots on each call, keyed by SD_CARD and EXTERNAL_SD_CARD, and
 * caches nothing.
 */
package com.maven.InfoClass;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's storage: "sdCard" is the primary external storage, "externalSdCard" the removable
 * card; a key is absent when that storage is not mounted.
 */
public class ExternalStorage {
	public static final String SD_CARD = "sdCard";
	public static final String EXTERNAL_SD_CARD = "externalSdCard";

	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> map = new HashMap<String, File>();
		// When the primary storage is not mounted the map comes back empty, so callers find
		// neither key.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return map;
		}
		File primary = Environment.getExternalStorageDirectory();
		map.put(SD_CARD, primary);
		// In this case both keys map to the same directory.
		if (Environment.isExternalStorageRemovable()) {
			// The primary storage is itself the card.
			map.put(EXTERNAL_SD_CARD, primary);
			return map;
		}
		// A secondary card is listed by the system in SECONDARY_STORAGE (paths joined by ':').
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				File card = new File(path);
				// Empty segments, such as those from a leading or doubled ':', are skipped, as are
				// paths that are not readable directories; the first usable path wins.
				if (path.length() > 0 && card.isDirectory() && card.canRead()) {
					map.put(EXTERNAL_SD_CARD, card);
					break;
				}
			}
		}
		return map;
	}
}
