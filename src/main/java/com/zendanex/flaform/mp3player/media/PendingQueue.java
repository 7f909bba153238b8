/*
 * Process-wide, lazily created holder for the next list of tracks, which MediaSource.buildTracks
 * takes and clears.
 */
package com.zendanex.flaform.mp3player.media;

import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;

public class PendingQueue {

	private static PendingQueue instance;
	private ArrayList<Pair<Uri, String>> pending;

	public static PendingQueue getInstance() {
		if (instance == null) {
			instance = new PendingQueue();
		}
		return instance;
	}

	public void clearPending() {
		pending = null;
	}

	/**
	 * Returns the list once and clears it, so a second call gives null.
	 */
	public ArrayList<Pair<Uri, String>> takePending() {
		ArrayList<Pair<Uri, String>> retPending = pending;
		pending = null;
		return retPending;
	}

	public void setPending(ArrayList<Pair<Uri, String>> value) {
		pending = value;
	}
}
