/*
 * Tests the app's download features through the long-press menu of the titles list and the records
 * kept by DownloadData. The @Before method opens one book, so each test starts with that book's
 * titles listed. The titles are 画皮, 聂小倩 and 崂山道士, in that order. Downloads run off the test
 * thread, so each test polls the download record with waitFor until mnIsFinish or mnConnectError
 * reaches 1. Fetched files are then compared byte for byte with the files the stub server serves
 * from stubs/data/files/media.example.com.
 */
package com.ts.ysdw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.base.HttpDownloader;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;

public class DownloadTest extends AppCase {

	@Before
	public void openBook() throws Exception
	{
		// Order matters: each tap fills the next list, from header to group to book.
		click(heads, 0);
		click(groups, 1);
		click(books, 0);
	}

	/** Long-presses a title and taps an item of its menu. */
	void menu(int pos, String item) throws Exception
	{
		// Calls the long-click listener directly on a freshly built row view, so no touch timing
		// is involved; the test only needs the menu dialog it opens.
		titles.getOnItemLongClickListener().onItemLongClick(titles, titles.getAdapter().getView(pos, null, titles), pos, 0);
		ListView items = (ListView) mActivity.mMenuDialog.findViewById(R.id.menu_dialog_list);
		assertTrue(mActivity.mMenuDialog.isShowing());
		// The item is found by its text, so the test does not depend on where it sits in the menu.
		click(items, rows(items).indexOf(item));
	}

	TitleInfo entry(String title)
	{
		// Called anew on every poll, so each check reads what DownloadData returns at that moment
		// rather than an object captured earlier.
		return DownloadData.Instance().getTitleInfo(mActivity, "短篇故事", "聊斋故事", title);
	}

	static byte[] stubFile(String path) throws Exception
	{
		// The path is relative to the working directory the tests run in.
		return Files.readAllBytes(Paths.get("stubs/data/files/media.example.com/" + path));
	}

	@Test
	public void aLongPressOpensTheMenuAndPlaysNothing()
	{
		View row = titles.getChildAt(0);
		long down = SystemClock.uptimeMillis();
		// A real touch sequence: the main looper is advanced 200 ms past the long-press timeout
		// between down and up, so the up comes after the long press has fired.
		titles.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, row.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		titles.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, row.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Both checks matter: the menu must open and the up that follows the long press must not
		// count as a tap that starts playback.
		assertTrue(mActivity.mMenuDialog.isShowing());
		assertNull(mActivity.mCurPlayInfo);
	}

	@Test
	public void addToTheDownloadListFetchesTheFile() throws Exception
	{
		menu(0, "添加到下载列表");
		waitFor(() -> entry("画皮").mnIsFinish == 1);
		assertArrayEquals(stubFile("lz/huapi.mp3"), Files.readAllBytes(Paths.get(entry("画皮").mStrLocalUrl)));
		// The total size must equal the file length, which the stub sends as Content-Length.
		assertEquals(stubFile("lz/huapi.mp3").length, entry("画皮").mnTotalSize);
	}

	@Test
	public void downloadFirstPutsAnEntryAboveTheOthers() throws Exception
	{
		menu(0, "添加到下载列表");
		menu(1, "优先下载");
		menu(2, "优先下载");
		// The first entry, added normally, keeps level 0; the two entries put first get 10 and
		// then 20, in the order the menu was used.
		assertEquals(0, entry("画皮").mnFavLevel);
		assertEquals(10, entry("聂小倩").mnFavLevel);
		assertEquals(20, entry("崂山道士").mnFavLevel);
	}

	@Test
	public void continueADownloadFetchesAndPlaysIt() throws Exception
	{
		media("lz/huapi.mp3");
		// Takes the first title of book "1" from the catalogue and stores it as a download marked
		// with a connection error, which is the entry 继续下载 then acts on.
		TitleInfo info = RtspData.Instance().getTitleInfoOfCity(mActivity, "短篇故事", "聊斋故事", "1").get(0);
		info.mnConnectError = 1;
		DownloadData.Instance().UpdateOrInsert(mActivity, info, false);
		menu(0, "继续下载");
		waitFor(() -> entry("画皮").mnIsFinish == 1);
		assertPlaying("lz/huapi.mp3");
	}

	@Test
	public void clearAllDataAndQuitEmptiesBothTables() throws Exception
	{
		menu(0, "添加到下载列表");
		waitFor(() -> entry("画皮").mnIsFinish == 1);
		// Writes a preference first, so the empty check below shows the preferences were cleared
		// rather than never written.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt("volume", 3).commit();
		menu(0, "清除所有数据并退出");
		assertEquals(0, DatabaseUtils.queryNumEntries(RtspData.getDB(mActivity), "catalog"));
		assertEquals(0, DatabaseUtils.queryNumEntries(RtspData.getDB(mActivity), "download"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity).getAll().isEmpty());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void aPartialFileResumesWithARange() throws Exception
	{
		TitleInfo info = RtspData.Instance().getTitleInfoOfCity(mActivity, "短篇故事", "聊斋故事", "1").get(1);
		DownloadData.Instance().initFileName(mActivity, info);
		// A four-byte partial file plus a record that claims ranges are accepted and 4 bytes are
		// done.
		try (FileOutputStream out = new FileOutputStream(info.mStrLocalUrl)) {
			out.write("XXXX".getBytes());
		}
		info.mnAcceptRanges = 1;
		info.mnFinishSize = 4;
		DownloadData.Instance().UpdateOrInsert(mActivity, info, false);
		HttpDownloader.Instance().ivalidate();
		waitFor(() -> entry("聂小倩").mnIsFinish == 1);
		// The result must be the four X bytes followed by the served file from offset 4 on, which
		// holds only if the download resumed with a range request.
		assertEquals("XXXX" + new String(stubFile("lz/nxq.mp3")).substring(4),
				new String(Files.readAllBytes(Paths.get(info.mStrLocalUrl))));
	}

	@Test
	public void aFailedDownloadMarksItsConnectError() throws Exception
	{
		TitleInfo info = RtspData.Instance().getTitleInfoOfCity(mActivity, "短篇故事", "聊斋故事", "1").get(2);
		// The stub has no such file and answers 404.
		info.mStrUrl = MEDIA + "lz/gone.mp3";
		DownloadData.Instance().UpdateOrInsert(mActivity, info, false);
		HttpDownloader.Instance().ivalidate();
		waitFor(() -> entry("崂山道士").mnConnectError == 1);
		// The failure must leave the entry unfinished.
		assertEquals(0, entry("崂山道士").mnIsFinish);
	}
}
