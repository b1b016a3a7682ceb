/*
 * Opens the app's single SQLite database, shared with DownloadData, and answers the catalogue's
 * list queries. Every catalogue read goes through getCatalog, which first refills an empty table
 * from the raw resource, so a read after DeleteAll brings the shipped rows back. Writes through
 * getDB skip that check. Lists keep the order in which rows were inserted, via rowid.
 */
package com.ts.ysdw;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue: rows of category, group (province), book (city), title and address. An empty
 * table is filled again from res/raw/catalog, one row a line, fields split by '|'.
 */
public class RtspData {
	static RtspData sInstance = null;
	static SQLiteOpenHelper sHelper = null;
	static Context sAppContext = null;

	public static synchronized RtspData Instance()
	{
		if (sInstance == null)
			sInstance = new RtspData();
		return sInstance;
	}

	/**
	 * One database holds the catalogue and the download list; it is opened again when the
	 * application changes.
	 */
	static synchronized SQLiteDatabase getDB(Context ctx)
	{
		Context app = ctx.getApplicationContext();
		// A different application object gets a fresh helper; the old helper is closed first.
		if (sHelper == null || sAppContext != app)
		{
			if (sHelper != null)
				sHelper.close();
			sAppContext = app;
			// onCreate runs only for a new database file, and onUpgrade does nothing, so an
			// existing database keeps its tables whatever the schema here says.
			sHelper = new SQLiteOpenHelper(app, "ysdw.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db)
				{
					db.execSQL("CREATE TABLE catalog (category TEXT, grp TEXT, book TEXT, title TEXT, url TEXT)");
					db.execSQL("CREATE TABLE download (grp TEXT, book TEXT, title TEXT, url TEXT, localurl TEXT,"
							+ " totalsize INTEGER, finishsize INTEGER, isfinish INTEGER, favlevel INTEGER,"
							+ " acceptranges INTEGER, connecterror INTEGER, PRIMARY KEY (grp, book, title))");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
				{
				}
			};
		}
		return sHelper.getWritableDatabase();
	}

	SQLiteDatabase getCatalog(Context ctx)
	{
		SQLiteDatabase db = getDB(ctx);
		if (DatabaseUtils.queryNumEntries(db, "catalog") > 0)
			return db;
		// The whole fill is one transaction: an IOException skips setTransactionSuccessful, so
		// endTransaction rolls back and the table stays empty, to be tried again on the next read.
		db.beginTransaction();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				ctx.getResources().openRawResource(R.raw.catalog), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null)
			{
				// split drops trailing empty strings, so a line ending in '|', such as a|b|c|d|,
				// has four fields and is skipped, as is any line with more or fewer than five.
				String[] fields = line.split("\\|");
				if (fields.length == 5)
					db.execSQL("INSERT INTO catalog (category, grp, book, title, url) VALUES (?, ?, ?, ?, ?)", fields);
			}
			db.setTransactionSuccessful();
		} catch (IOException e) {
			utility.Log("", "catalog " + e);
		} finally {
			db.endTransaction();
		}
		return db;
	}

	List<String> getStrings(Cursor cursor)
	{
		List<String> strs = new ArrayList<String>();
		while (cursor.moveToNext())
			strs.add(cursor.getString(0));
		cursor.close();
		return strs;
	}

	public List<String> getProvincs(Context ctx, String category)
	{
		// GROUP BY with ORDER BY MIN(rowid) lists each group once, in the order it first appears
		// in the catalogue.
		return getStrings(getCatalog(ctx).rawQuery(
				"SELECT grp FROM catalog WHERE category = ? GROUP BY grp ORDER BY MIN(rowid)", new String[] { category }));
	}

	public List<String> getCityOfProvinc(Context ctx, String province, boolean bAll, String category)
	{
		return getStrings(getCatalog(ctx).rawQuery(
				"SELECT book FROM catalog WHERE grp = ? AND category = ? GROUP BY book ORDER BY MIN(rowid)",
				new String[] { province, category }));
	}

	/**
	 * A null category matches any category.
	 */
	public List<TitleInfo> getTitleInfoOfCity(Context ctx, String province, String city, String category)
	{
		// The argument array must match the placeholders, so it gains the category only when the
		// clause does.
		Cursor cursor = getCatalog(ctx).rawQuery("SELECT title, url FROM catalog WHERE grp = ? AND book = ?"
				+ (category == null ? "" : " AND category = ?") + " ORDER BY rowid",
				category == null ? new String[] { province, city } : new String[] { province, city, category });
		List<TitleInfo> infos = new ArrayList<TitleInfo>();
		while (cursor.moveToNext())
		{
			TitleInfo info = new TitleInfo();
			info.mStrProvince = province;
			info.mStrCity = city;
			info.mStrTitle = cursor.getString(0);
			info.mStrUrl = cursor.getString(1);
			infos.add(info);
		}
		cursor.close();
		return infos;
	}

	/**
	 * Stores loaded titles under the category of their book's existing rows.
	 */
	public void AddTitleInfos(Context ctx, List<TitleInfo> infos)
	{
		SQLiteDatabase db = getDB(ctx);
		// INSERT with SELECT copies the category from one existing row of the same group and book.
		// A book with no rows gets nothing, and titles already present are added again as
		// duplicates.
		for (TitleInfo info : infos)
			db.execSQL("INSERT INTO catalog (category, grp, book, title, url) SELECT category, ?, ?, ?, ?"
					+ " FROM catalog WHERE grp = ? AND book = ? LIMIT 1", new String[] { info.mStrProvince,
					info.mStrCity, info.mStrTitle, info.mStrUrl, info.mStrProvince, info.mStrCity });
	}

	public void DeleteAll(Context ctx)
	{
		getDB(ctx).delete("catalog", null, null);
	}
}
