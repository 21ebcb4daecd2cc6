/*
 * Receives RTP packets carrying H.264 video, rebuilds whole NAL units from them and plays them
 * through a VideoDecoder on a worker thread. insertIntoQueue parses each packet, keeps loss and
 * reorder statistics, and drops everything until the first IDR frame is seen. Rebuilt NAL units
 * get a start code and are placed into mQueue in sequence-number order. The thread started by
 * startPlaying takes units from the head of mQueue and decodes them. mQueue and mVideoDecoder are
 * each locked as monitors, so stopPlaying cannot stop the decoder in the middle of a decode call.
 */
package com.quasavo.videostream.video;

import android.content.Context;
import android.util.Log;
import android.view.TextureView;

import com.quasavo.videostream.common.AvSync;
import com.quasavo.videostream.common.DownStreamCallback;
import com.quasavo.videostream.common.DownStreamConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

public class VideoPlayer
{
	private static final String TAG = VideoPlayer.class.getSimpleName();

	private Context mContext;
	private VideoDecoder mVideoDecoder;
	private ArrayList<VideoBuffer> mQueue;
	private volatile boolean mStarted;
	private Thread mDecodeThread;
	private AvSync mAvSync;
	private DownStreamCallback mCallback;

	// Statistics
	private long mPreviousTs;
	private int mPreviousSeq;
	private long mBytes;
	/**
	 * Count of sequence numbers skipped in the current five-second window; mPackets counts
	 * received packets in the same window.
	 */
	private int mLoss;
	private int mOutOfOrder;
	private int mPackets;

	// Debug
	private FileOutputStream mEncodedFile;
	private FileOutputStream mRawFile;

	/**
	 * Stays true until an IDR is detected, so every packet before the first keyframe is discarded.
	 */
	boolean mFirst = true;

	// FU-A fragments collected until the end fragment arrives
	Vector<byte[]> v = new Vector<>();

	/**
	 * Builds the decoder that renders into the given view; call setCallback and setAvSync before
	 * startPlaying.
	 */
	public VideoPlayer(Context context, TextureView view)
	{
		init(context, view);
	}

	private void init(Context context, TextureView view)
	{
		mContext = context;
		mVideoDecoder = new VideoDecoder(context, view);
		mQueue = new ArrayList<VideoBuffer>();
	}

	public void setCallback(DownStreamCallback callback)
	{
		mCallback = callback;
		mVideoDecoder.setCallback(callback);
	}

	public void setAvSync(AvSync sync)
	{
		mAvSync = sync;
		mVideoDecoder.setAvSync(mAvSync);
	}

	/**
	 * Returns true without doing anything if playback is already running, and returns false if the
	 * decoder fails to start.
	 */
	public boolean startPlaying()
	{
		if (mStarted == false)
		{
			boolean ret = true;

			Log.v(TAG, "startPlaying");

			synchronized (mVideoDecoder)
			{
				try
				{
					ret = mVideoDecoder.startDecoding();
				} catch (IOException e)
				{
					return false;
				}

				if (ret == false)
				{
					return false;
				}
			}

			// The statistics are reset here, so mOutOfOrder counts from this start and is not
			// cleared by the five-second window.
			mStarted = true;
			mPreviousTs = 0;
			mPreviousSeq = -1;
			mBytes = 0;
			mLoss = 0;
			mPackets = 0;
			mOutOfOrder = 0;

			mFirst = true;

			mDecodeThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Vector<byte[]> fragments = new Vector<byte[]>();
					boolean avsync = (DownStreamConfig.getInt(mContext,
							"AVSYNC") == 1) ? true : false;
					@SuppressWarnings("unused")
					int buffer_size = DownStreamConfig.getInt(mContext,
							"BUFFER_SIZE");

					while (mStarted)
					{
						// Process some queued frames
						VideoBuffer buffer = null;

						// If the AVSYNC setting is 1, mAvSync must already be set, because its
						// start field is polled here until it becomes positive.
						if (avsync == true)
						{
							// Wait until the sync start time is set
							while (mAvSync.start <= 0 && mStarted == true)
							{
								try
								{
									Thread.sleep(10);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						}

						synchronized (mQueue)
						{
							if (mQueue.size() > 0)
							{
								buffer = mQueue.remove(0);
							}
						}

						if (buffer != null)
						{
							synchronized (mVideoDecoder)
							{
								mVideoDecoder.decode(buffer);
							}
						} else
						{
							try
							{
								// When the queue is empty, the thread polls it every 100 ms
								// instead of blocking.
								Thread.sleep(100);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			});
			mDecodeThread.start();
		}
		return true;
	}

	/**
	 * Prefixes the unit with the 00 00 00 01 start code and inserts it after the last queued entry
	 * whose sequence number is not newer.
	 */
	private void insertVideoBuffer(byte[] buffer, long pts, int seq)
	{
		byte[] nal = new byte[4 + buffer.length];

		int start_code_len = 4;

		// Start code
		nal[0] = 0;
		nal[1] = 0;
		nal[2] = 0;
		nal[3] = 1;
		System.arraycopy(buffer, 0, nal, start_code_len, buffer.length);

		synchronized (mQueue)
		{
			if (mQueue.size() == 0)
			{
				mQueue.add(new VideoBuffer(nal, pts, seq));
			} else
			{
				int i, j;
				VideoBuffer b;

				// Insert ordering
				for (j = -1, i = mQueue.size() - 1; i >= 0; i--)
				{
					b = mQueue.get(i);
					// The signed 16-bit difference handles wraparound: a seq of 2 against 65534
					// gives (short)(-65532) = 4, so the new unit goes after it. A unit with an
					// equal sequence number also goes after, which keeps STAP-A units in the order
					// they arrived.
					if ((short) (seq - b.seq) >= 0)
					{
						j = i;
						break;
					}
				}
				// If j stays -1, the new unit is older than everything in the queue and goes to
				// the head.
				mQueue.add(j + 1, new VideoBuffer(nal, pts, seq));
			}
		}
	}

	public void stopPlaying()
	{
		if (mStarted == true)
		{
			Log.v(TAG, "stopPlaying=>");

			// Clearing the flag before taking the decoder lock ensures the worker leaves its loop
			// once the current decode call returns.
			mStarted = false;

			synchronized (mVideoDecoder)
			{
				if (mVideoDecoder != null)
				{
					mVideoDecoder.stopDecoding();
				}
			}

			synchronized (mQueue)
			{
				mQueue.clear();
			}

			try
			{
				// Waits for the worker thread to finish so that no decode call outlives
				// stopPlaying.
				mDecodeThread.join();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			Log.v(TAG, "stopPlaying=<");
		}
	}

	public void release()
	{
		stopPlaying();

		synchronized (mVideoDecoder)
		{
			if (mVideoDecoder != null)
			{
				mVideoDecoder.release();
				mVideoDecoder = null;
			}
		}
	}

	public boolean isPlaying()
	{
		return mStarted;
	}

	public void insertIntoQueue(byte[] data)
	{
		{
			long currTs = System.currentTimeMillis();

			mBytes = mBytes + data.length;

			// mPreviousTs starts at 0, so the first call logs and resets at once. For example,
			// with mLoss 5 and mPackets 95 the log shows 5%.
			if ((currTs - mPreviousTs) > 5000)
			{
				Log.v(TAG, "Get : " + mBytes + " Bytes");

				if (mPackets > 0)
				{
					Log.v(TAG, "Lost: " + (int) (((double) mLoss / (mPackets + mLoss)) * 100) + "%");
				}

				Log.v(TAG, "OOO : " + mOutOfOrder);

				mPreviousTs = currTs;
				mPreviousSeq = -1;
				mBytes = 0;
				mLoss = 0;
				mPackets = 0;
			}
		}

		if (data.length > 12)
		{
			byte[] payload = new byte[data.length - 12];
			System.arraycopy(data, 12, payload, 0, data.length - 12);

			// Bytes 4 to 7 hold the RTP timestamp and bytes 2 to 3 the sequence number. Both are
			// padded and read big-endian, so neither value becomes negative.
			ByteBuffer bbts = ByteBuffer.wrap(new byte[] { 0, 0, 0, 0, data[4], data[5], data[6], data[7] });
			ByteBuffer bseq = ByteBuffer.wrap(new byte[] { data[2], data[3] });
			int bit_M = (data[1] & 0x80) >> 7;

			long ts = bbts.getLong();
			// The 16-bit sequence number is read as unsigned, so seq spans 0 to 65535.
			short s = bseq.getShort();
			int seq = s & 0xFFFF;

			int fragment_type = payload[0] & 0x1F;
			int nal_type = (payload.length > 1) ? (payload[1] & 0x1F) : 0;
			int start_bit = (payload.length > 1) ? ((payload[1] & 0x80) >> 7) : 0;
			int end_bit = (payload.length > 1) ? ((payload[1] & 0x40) >> 6) : 0;

			mPackets++;
			if (mPreviousSeq < 0)
			{
				mPreviousSeq = seq;
			} else
			{
				// Wraparound is handled the same way: previous 65535 and seq 0 give a diff of 1,
				// which is not counted as a loss.
				int diff = (short) (seq - mPreviousSeq);
				if (diff > 1)
				{
					mLoss = mLoss + (diff - 1);
				} else if (diff < 0)
				{
					mOutOfOrder++;
				}
				mPreviousSeq = seq;
			}

			// The && terms bind before ||, so this matches an FU start fragment of NAL type 5 or a
			// single NAL of type 5.
			if (((fragment_type == 28) || (fragment_type == 29)) && (nal_type == 5) && (start_bit == 1) || (fragment_type == 5))
			{
				// First I-frame
				Log.v(TAG, "IDR");
				mFirst = false;
			}

			if (mFirst == false)
			{
				if (fragment_type == 28)
				{
					// FU-A
					if (payload.length < 2)
					{
						Log.v(TAG, "Truncated FU-A packet");
					} else
					{
						if (start_bit == 1)
						{
							// A start fragment discards any unfinished unit. A middle or end
							// fragment that arrives with no start collected is dropped.
							v.clear();
						}
						if (start_bit == 1 || v.size() > 0)
						{
							v.add(payload);
						}
						if (end_bit == 1 && v.size() > 0)
						{
							int i;
							// For example, fragments of 100 and 50 bytes each lose the 2-byte FU
							// indicator and header, giving 1 + 98 + 48 = 147 bytes.
							int size = 1;

							for (i = 0; i < v.size(); i++)
							{
								byte[] b = v.get(i);
								size = size + b.length - 2;
							}

							int offset = 0;
							byte[] buffer = new byte[size];

							// Rebuilds the NAL header from the NRI bits of the last fragment's
							// indicator and the type from its FU header.
							buffer[offset++] = (byte) (((payload[0] & 0x60 & 0xFF) + (payload[1] & 0x1F)));

							for (i = 0; i < v.size(); i++)
							{
								byte[] b = v.get(i);
								System.arraycopy(b, 2, buffer, offset, b.length - 2);
								offset = offset + b.length - 2;
							}

							insertVideoBuffer(buffer, ts, seq);
							v.clear();
						}
					}
				} else if (fragment_type >= 1 && fragment_type <= 23)
				{
					// NAL unit
					insertVideoBuffer(payload, ts, seq);
				} else if (fragment_type == 24)
				{
					// STAP-A
					int i;
					byte[] stapA = new byte[payload.length - 1];
					System.arraycopy(payload, 1, stapA, 0, stapA.length);
					i = 0;
					// Each aggregated unit has a 2-byte big-endian length prefix; all units from
					// one packet share that packet's ts and seq.
					while (i + 2 <= stapA.length)
					{
						bseq = ByteBuffer.wrap(new byte[] { stapA[i], stapA[i + 1] });
						s = bseq.getShort();
						int len = s & 0xFFFF;

						if (len > stapA.length - i - 2)
						{
							Log.v(TAG, "Truncated STAP-A aggregate");
							break;
						}

						byte[] agg = new byte[len];
						System.arraycopy(stapA, i + 2, agg, 0, len);
						insertVideoBuffer(agg, ts, seq);
						i = i + len + 2;
					}
				} else
				{
					Log.v(TAG, "Not implemented, fragment_type=" + fragment_type);
				}
			}

		}
	}
}
