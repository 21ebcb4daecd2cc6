/*
 * Holds one video payload as a byte array, along with its timestamp, presentation timestamp,
 * sequence number, marker bit and frame type. The frame type starts as UNSET, and the array is
 * stored as given rather than copied.
 */
package com.quasavo.videostream.video;

public class VideoBuffer {
	public byte[] buffer;
	public long ts;
	public long pts;
	public int seq;
	public boolean markbit;
	public FrameType type = FrameType.UNSET;

	public VideoBuffer(byte[] buffer, long ts, int seq) {
		this.buffer = buffer;
		this.ts = ts;
		this.pts = ts;
		this.seq = seq;
		this.markbit = false;
	}

	public VideoBuffer(byte[] buffer, long ts, long pts, int seq) {
		this.buffer = buffer;
		this.ts = ts;
		this.pts = pts;
		this.seq = seq;
		this.markbit = false;
	}

	/**
	 * This constructor leaves seq at its default of 0.
	 */
	public VideoBuffer(byte[] buffer, long ts, long pts, boolean markbit) {
		this.buffer = buffer;
		this.ts = ts;
		this.pts = pts;
		this.markbit = markbit;
	}
	
	public enum FrameType {
		UNSET(0),
		IDR(1),
		OTHER(2);
		
		int type;
		FrameType(int ft) {
			type = ft;
		}
	}
}
