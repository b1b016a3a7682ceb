/*
 * Static helpers for the book service. getHttpRes does a blocking GET and returns the body as
 * text, getChapters parses a chapter list from it, and _OnDownLoadClick2 queues a chapter in
 * DownloadData and wakes HttpDownloader. getHttpRes and getChapters block, so callers run them off
 * the main thread.
 */
package com.ui;

import android.content.Context;
import android.widget.Toast;

import com.base.HttpDownloader;
import com.ts.ysdw.DownloadData;
import com.ts.ysdw.TitleInfo;
import com.ts.ysdw.utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The book service's requests: pages, chapters, and handing a chapter to the download list.
 */
public class MxBookView {

	/**
	 * Blocking; the body as UTF-8, or "" on any failure, never null.
	 */
	public static String getHttpRes(String url)
	{
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				return out.toString("UTF-8");
			} finally {
				// The finally runs disconnect both after the body is read and on failure.
				conn.disconnect();
			}
		} catch (Exception e) {
			utility.Log("", "getHttpRes " + url + " " + e);
			// Every failure becomes an empty body, so a caller parsing it sees no data.
			return "";
		}
	}

	public static int getJsonInt(JSONObject obj, String key)
	{
		// A missing or unconvertible key gives 0; getJsonString gives an empty string instead.
		return obj.optInt(key, 0);
	}

	public static String getJsonString(JSONObject obj, String key)
	{
		return obj.optString(key, "");
	}

	/**
	 * The book's chapters, each under the book's name and author, or an empty list on failure.
	 */
	public static List<TitleInfo> getChapters(int bookID, TitleInfo book)
	{
		List<TitleInfo> infos = new ArrayList<TitleInfo>();
		try {
			// An empty body from a failed fetch fails to parse and lands in the catch with an
			// empty list; an error part way through keeps the chapters already added.
			JSONArray chapters = new JSONObject(getHttpRes("http://api.shupeng.com/chapters?format=txt&id=" + bookID))
					.getJSONObject("result").getJSONArray("chapters");
			for (int i = 0; i < chapters.length(); i++)
			{
				JSONObject chapter = chapters.getJSONObject(i);
				TitleInfo info = new TitleInfo();
				info.mbookID = bookID;
				info.mStrName = book.mStrName;
				info.mstrAuthor = book.mstrAuthor;
				// The book name also serves as the book key, so downloads of these chapters group
				// under it; the group stays empty.
				info.mStrCity = book.mStrName;
				info.mnChapterID = getJsonInt(chapter, "id");
				info.mStrTitle = getJsonString(chapter, "title");
				info.mStrUrl = getJsonString(chapter, "url");
				infos.add(info);
			}
		} catch (JSONException e) {
			utility.Log("", "getChapters " + e);
		}
		return infos;
	}

	/**
	 * Puts a chapter with a resolved address on the download list, unfinished, and wakes the
	 * downloader.
	 */
	public static void _OnDownLoadClick2(TitleInfo info, Context ctx)
	{
		// The local path is always rebuilt here and the sizes and flags are reset, so the entry
		// downloads from the start and an earlier connect error no longer keeps getNextDownLoad
		// from picking it.
		DownloadData.Instance().initFileName(ctx, info);
		info.mnIsFinish = 0;
		info.mnFinishSize = 0;
		info.mnConnectError = 0;
		DownloadData.Instance().UpdateOrInsert(ctx, info, false);
		// Wakes the downloader's wait so the new row is taken without the 3 s delay.
		HttpDownloader.Instance().ivalidate();
		Toast.makeText(ctx, info.mStrTitle + "添加到下载列表", Toast.LENGTH_SHORT).show();
	}
}
