/*
 * Keeps one row per downloaded title in the download table of RtspData's database. The downloader
 * reads the next row through getNextDownLoad and writes progress back through UpdateOrInsert, and
 * chapters are added the same way. query reads any single row into a TitleInfo and marks it as
 * coming from this table.
 */
package com.ts.ysdw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The download list, keyed by group, book and title, in the database that RtspData opens.
 */
public class DownloadData {
	static DownloadData sInstance = null;

	public static synchronized DownloadData Instance()
	{
		if (sInstance == null)
			sInstance = new DownloadData();
		return sInstance;
	}

	public int getMaxFavLevel(Context ctx)
	{
		// MAX over an empty table still returns one row, holding NULL, so moveToFirst succeeds
		// there too.
		Cursor cursor = RtspData.getDB(ctx).rawQuery("SELECT MAX(favlevel) FROM download", null);
		int nLevel = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return nLevel;
	}

	/**
	 * Writes every download field of info; a title without a local file gets one first.
	 */
	public void UpdateOrInsert(Context ctx, TitleInfo info, boolean bReserved)
	{
		// A path shorter than four characters, such as the TitleInfo default empty string, counts
		// as missing.
		if (info.mStrLocalUrl == null || info.mStrLocalUrl.length() < 4)
			initFileName(ctx, info);
		ContentValues values = new ContentValues();
		values.put("grp", info.mStrProvince);
		values.put("book", info.mStrCity);
		values.put("title", info.mStrTitle);
		values.put("url", info.mStrUrl);
		values.put("localurl", info.mStrLocalUrl);
		values.put("totalsize", info.mnTotalSize);
		values.put("finishsize", info.mnFinishSize);
		values.put("isfinish", info.mnIsFinish);
		values.put("favlevel", info.mnFavLevel);
		values.put("acceptranges", info.mnAcceptRanges);
		values.put("connecterror", info.mnConnectError);
		// REPLACE on the (grp, book, title) key swaps the whole row, so every column comes from
		// info; a TitleInfo not read from this table resets the sizes and flags to its own values.
		RtspData.getDB(ctx).insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	TitleInfo query(Context ctx, String where, String[] args)
	{
		// where is pasted into the SQL text, so callers put only fixed clauses there and pass
		// values through args.
		Cursor cursor = RtspData.getDB(ctx).rawQuery("SELECT grp, book, title, url, localurl, totalsize, finishsize,"
				+ " isfinish, favlevel, acceptranges, connecterror FROM download WHERE " + where, args);
		TitleInfo info = null;
		// Only the first matching row is read; no match returns null.
		if (cursor.moveToFirst())
		{
			info = new TitleInfo();
			info.mStrProvince = cursor.getString(0);
			info.mStrCity = cursor.getString(1);
			info.mStrTitle = cursor.getString(2);
			info.mStrUrl = cursor.getString(3);
			info.mStrLocalUrl = cursor.getString(4);
			info.mnTotalSize = cursor.getInt(5);
			info.mnFinishSize = cursor.getInt(6);
			info.mnIsFinish = cursor.getInt(7);
			info.mnFavLevel = cursor.getInt(8);
			info.mnAcceptRanges = cursor.getInt(9);
			info.mnConnectError = cursor.getInt(10);
			info.mbIsDownLoadDB = true;
		}
		cursor.close();
		return info;
	}

	public TitleInfo getTitleInfo(Context ctx, String province, String city, String title)
	{
		return query(ctx, "grp = ? AND book = ? AND title = ?", new String[] { province, city, title });
	}

	/**
	 * The unfinished entry with the highest favourite level; entries with a connect error wait.
	 */
	public TitleInfo getNextDownLoad(Context ctx)
	{
		// Entries with the same favlevel are taken in rowid order.
		return query(ctx, "isfinish = 0 AND connecterror = 0 ORDER BY favlevel DESC, rowid LIMIT 1", null);
	}

	/**
	 * The local file lies in the app's files folder, named by book and title, with the address's
	 * extension.
	 */
	public void initFileName(Context ctx, TitleInfo info)
	{
		// Example: an address ending in /x01.mp3, with book 水浒传 and title 水浒传1, gives 水浒传水浒传1.mp3
		// in the files folder; a last segment with no dot gives no extension.
		String strName = info.mStrUrl.substring(info.mStrUrl.lastIndexOf('/') + 1);
		int nDot = strName.lastIndexOf('.');
		info.mStrLocalUrl = new File(ctx.getFilesDir(), info.mStrCity + info.mStrTitle
				+ (nDot < 0 ? "" : strName.substring(nDot))).getPath();
	}

	public void DeleteAll(Context ctx)
	{
		RtspData.getDB(ctx).delete("download", null, null);
	}
}
