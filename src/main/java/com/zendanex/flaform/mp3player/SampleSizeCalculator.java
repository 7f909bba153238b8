package com.zendanex.flaform.mp3player;

/**
 * Picks the BitmapFactory sample size for album art, so the decoded art is no larger than about
 * MAX_ART_SIZE pixels on its longer edge.
 */
public class SampleSizeCalculator {

	public static final int MAX_ART_SIZE = 512;

	/** The largest power of two that keeps the longer edge at MAX_ART_SIZE or above; 1 for small art. */
	public static int calculateInSampleSize(int width, int height) {
		int inSampleSize = 1;
		int longer = Math.max(width, height);
		while (longer / (inSampleSize * 2) >= MAX_ART_SIZE) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
