package com.valvotia.wannaonefullalbum;

/**
 * The status of a SHOUTcast station as its 7.html page gives it: whether the stream is up, its
 * listeners, bitrate and current title.
 */
public class ListenerStats {
	private static final ListenerStats EMPTY = new ListenerStats();

	/** != 0 when the source is connected and the stream is up */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** in kbps */
	public int bitrate;
	private String name = "";

	/** The shared instance that stands for no stats (compared with ==). */
	public static ListenerStats empty() {
		return EMPTY;
	}

	/** The station's current title; "" when it has none. */
	public String getName() {
		return name;
	}

	/**
	 * Parses a 7.html page, whose body is
	 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}
	 * (the title may hold commas); null when the page is not one.
	 */
	public static ListenerStats fromHttpResponse(String page) {
		if (page == null) {
			return null;
		}
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ListenerStats stats = new ListenerStats();
		try {
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.online = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		stats.name = fields[6].trim();
		return stats;
	}
}
