/*
 * No-op hook; subclasses override it to receive snapshot data with its width and height.
 */
package com.quasavo.videostream.common;

public class SnapshotCallback {
	public void onSnapshoted(byte[] data, int width, int height) {
	}
}
