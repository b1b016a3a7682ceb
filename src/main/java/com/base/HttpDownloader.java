/*
 * Runs a single daemon thread that keeps asking DownloadData for the next unfinished entry,
 * streams it into its local file and writes the progress back, so the database row is the only
 * state shared with the rest of the app. start must come first, since it supplies the context the
 * loop reads. ivalidate and start wake the loop through this object's monitor, which is why both
 * are synchronized.
 */
package com.base;

import android.content.Context;

import com.ts.ysdw.DownloadData;
import com.ts.ysdw.TitleInfo;
import com.ts.ysdw.utility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One background thread that fetches the download list's unfinished entries, highest favourite
 * level first. It looks again every few seconds, or at once after ivalidate().
 */
public class HttpDownloader implements Runnable {
	static HttpDownloader sInstance = null;
	Context mContext = null;
	Thread mThread = null;

	public static synchronized HttpDownloader Instance()
	{
		if (sInstance == null)
			sInstance = new HttpDownloader();
		return sInstance;
	}

	/**
	 * Each call replaces the stored context, but the thread is created only once.
	 */
	public synchronized void start(Context ctx)
	{
		mContext = ctx.getApplicationContext();
		if (mThread == null)
		{
			mThread = new Thread(this, "HttpDownloader");
			mThread.setDaemon(true);
			mThread.start();
		}
		notifyAll();
	}

	public synchronized void ivalidate()
	{
		notifyAll();
	}

	@Override
	public void run()
	{
		// After a found entry the loop goes straight to the next one without waiting; only an
		// empty queue or an exception sleeps, for at most 3 s or until notifyAll.
		while (true)
		{
			boolean bFound = false;
			try {
				TitleInfo info = DownloadData.Instance().getNextDownLoad(mContext);
				if (info != null)
				{
					DownLoad(info);
					bFound = true;
				}
			} catch (Exception e) {
				utility.Log("", "HttpDownloader " + e);
			}
			if (!bFound)
				synchronized (this) {
					try {
						wait(3000);
					} catch (InterruptedException e) {
						// An interrupt ends the thread for good; mThread stays set, so start will
						// not create another.
						return;
					}
				}
		}
	}

	/**
	 * Resumes from the finished size with a Range request when the entry accepts ranges, and
	 * starts over when the server sends the whole file.
	 */
	void DownLoad(TitleInfo info)
	{
		// Resume example: mnFinishSize 1000 with mnAcceptRanges 1 sends Range bytes=1000-; a 206
		// reply of length 4000 makes mnTotalSize 5000 and appends to the file.
		int nStart = info.mnAcceptRanges != 0 ? info.mnFinishSize : 0;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(info.mStrUrl).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (nStart > 0)
				conn.setRequestProperty("Range", "bytes=" + nStart + "-");
			int nCode = conn.getResponseCode();
			if (nCode != HttpURLConnection.HTTP_OK && nCode != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("HTTP " + nCode + " " + info.mStrUrl);
			// A 200 reply means the body starts at byte 0, so the offset is dropped and the file
			// is opened without append, which overwrites earlier bytes.
			if (nCode == HttpURLConnection.HTTP_OK)
			{
				nStart = 0;
				info.mnAcceptRanges = "bytes".equals(conn.getHeaderField("Accept-Ranges")) ? 1 : 0;
			}
			if (conn.getContentLength() > 0)
				info.mnTotalSize = nStart + conn.getContentLength();
			info.mnFinishSize = nStart;
			try (InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(info.mStrLocalUrl, nStart > 0)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
				{
					out.write(buf, 0, n);
					info.mnFinishSize += n;
				}
			}
			info.mnIsFinish = 1;
		} catch (Exception e) {
			utility.Log("", "DownLoad " + e);
			// The mark keeps getNextDownLoad from returning this entry again, so the loop does not
			// retry it endlessly; _OnDownLoadClick2 clears it.
			info.mnConnectError = 1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// This runs after success and failure alike, so the row gets the latest sizes and flags
		// either way.
		DownloadData.Instance().UpdateOrInsert(mContext, info, false);
	}
}
