/*
 * Drives the catalogue screen through taps and Back presses. It checks the lists, the loading
 * dialog, playback moving to the next title, and netbookView's next and previous stepping, against
 * the shipped catalogue and rows added by addRows. Row positions such as books index 1 name fixed
 * entries, so the tests depend on the shipped catalogue's order.
 */
package com.ts.ysdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.ui.netbookView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class CatalogTest extends AppCase {
	/**
	 * Only the three key fields are set; the rest keep their defaults.
	 */
	static TitleInfo title(String group, String book, String title)
	{
		TitleInfo info = new TitleInfo();
		info.mStrProvince = group;
		info.mStrCity = book;
		info.mStrTitle = title;
		return info;
	}

	/** Adds catalogue rows, each "category|group|book|title|address", after the shipped ones. */
	void addRows(String... rows)
	{
		// Rows go in through getDB, which does not refill. Callers first tap a header so that
		// getCatalog has already loaded the shipped rows, because a table that is not empty is
		// never refilled.
		for (String row : rows)
			RtspData.getDB(mActivity).execSQL("INSERT INTO catalog (category, grp, book, title, url) VALUES (?, ?, ?, ?, ?)",
					row.split("\\|"));
	}

	@Test
	public void browseFromAHeaderToABooksTitles() throws Exception
	{
		click(heads, 0);
		assertEquals(Arrays.asList("长篇评书", "短篇故事"), rows(groups));
		click(groups, 1);
		assertEquals(Arrays.asList("聊斋故事"), rows(books));
		click(books, 0);
		assertEquals(Arrays.asList("画皮", "聂小倩", "崂山道士"), rows(titles));

		// Three Back presses return from the titles to the headers.
		for (int i = 0; i < 3; i++)
			mActivity.onBackPressed();
		click(heads, 3);
		// Header 3 opens straight on its books, with the books list shown.
		assertEquals(View.VISIBLE, books.getVisibility());
		assertEquals(Arrays.asList("史记讲读"), rows(books));
	}

	@Test
	public void aHashBooksTitlesLoadFromItsList() throws Exception
	{
		click(heads, 0);
		addRows("1|长篇评书|孔乙己|孔乙己|" + MEDIA + "t/kyj.mp3");
		click(groups, 0);
		click(books, 0);
		// The dialog shown by this tap is kept so the second tap can prove no new one opened.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> rows(titles).size() == 3);
		assertEquals(Arrays.asList("第一回 宴桃园豪杰三结义", "第二回 张翼德怒鞭督邮", "第三回 议温明董卓叱丁原"), rows(titles));
		assertFalse(dialog.isShowing());
		// Four rows: the three loaded titles plus the book's own row, whose category AddTitleInfos
		// copied to them.
		assertEquals(4, RtspData.Instance().getTitleInfoOfCity(mActivity, "长篇评书", "三国演义", "1").size());

		mActivity.onBackPressed();
		click(books, 2);
		// The added book's titles are plain catalogue rows, so no loading dialog appears.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList("孔乙己"), rows(titles));
	}

	@Test
	public void aTwoTitleSeriesListsItsWholeRange() throws Exception
	{
		click(heads, 0);
		addRows("1|长篇评书|上下集|上集|" + MEDIA + "t/a.mp3", "1|长篇评书|上下集|下集|" + MEDIA + "t/b.mp3",
				"1|长篇评书|两集|第1集|" + MEDIA + "t/1.mp3", "1|长篇评书|两集|第2集|" + MEDIA + "t/b.mp3");
		click(groups, 0);
		click(books, 1);
		// The book at index 1 lists its whole range, one title per number.
		assertEquals(Arrays.asList("水浒传1", "水浒传2", "水浒传3"), rows(titles));

		// Two titles whose addresses hold no range are listed as they are.
		mActivity.onBackPressed();
		click(books, 2);
		assertEquals(Arrays.asList("上集", "下集"), rows(titles));
		mActivity.onBackPressed();
		click(books, 3);
		assertEquals(Arrays.asList("第1集", "第2集"), rows(titles));
	}

	@Test
	public void aTitlePlaysAndTheNextPlaysWhenItCompletes() throws Exception
	{
		media("lz/huapi.mp3", "lz/nxq.mp3");
		click(heads, 0);
		click(groups, 1);
		click(books, 0);
		click(titles, 0);
		assertPlaying("lz/huapi.mp3");
		// Idling for the one second that media registered reaches the end of the first title,
		// whose completion starts the next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertPlaying("lz/nxq.mp3");
	}

	@Test
	public void aTitleThatFailsGivesAToastAndNothingNextPlays() throws Exception
	{
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// The error at 500 ms comes before the one-second end, so completion never follows and the
		// player keeps the first source.
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "lz/huapi.mp3"), info);
		media("lz/nxq.mp3");
		click(heads, 0);
		click(groups, 1);
		click(books, 0);
		click(titles, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("无法播放:画皮", ShadowToast.getTextOfLatestToast());
		assertEquals(DataSource.toDataSource(MEDIA + "lz/huapi.mp3"), shadowOf(mActivity.mMediaPlayer).getDataSource());
	}

	@Test
	public void seriesAddressesKeepTheFirstAddressPadding() throws Exception
	{
		media("shz/x02.mp3", "hlm/2.mp3");
		click(heads, 0);
		click(groups, 0);
		click(books, 1);
		// Title 1 plays x02.mp3, keeping the two-digit padding of the range's first address.
		click(titles, 1);
		assertPlaying("shz/x02.mp3");

		for (int i = 0; i < 3; i++)
			mActivity.onBackPressed();
		click(heads, 2);
		click(groups, 0);
		click(books, 0);
		assertEquals(Arrays.asList("红楼梦1", "红楼梦2", "红楼梦3", "红楼梦4"), rows(titles));
		click(titles, 1);
		// These addresses have no padding, so the second title plays 2.mp3.
		assertPlaying("hlm/2.mp3");
	}

	@Test
	public void nextAndPreviousStepWithinARangeAndEndAtItsLast()
	{
		netbookView view = (netbookView) mActivity.findViewById(R.id.netbook_view);
		// Stepping forward from the middle of the range returns the next number's address.
		TitleInfo next = view._getNextTitleInfo(title("长篇评书", "水浒传", "水浒传2"), true);
		assertEquals(MEDIA + "shz/x03.mp3", next.mStrUrl);
		TitleInfo previous = view._getNextTitleInfo(title("长篇评书", "水浒传", "水浒传2"), false);
		assertEquals("水浒传1", previous.mStrTitle);
		assertEquals(MEDIA + "shz/x01.mp3", previous.mStrUrl);
		// The last title of a range and the last of a plain book both give null, as does stepping
		// back from the first.
		assertNull(view._getNextTitleInfo(title("长篇评书", "水浒传", "水浒传3"), true));
		assertNull(view._getNextTitleInfo(title("短篇故事", "聊斋故事", "崂山道士"), true));
		assertEquals("画皮", view._getNextTitleInfo(title("短篇故事", "聊斋故事", "聂小倩"), false).mStrTitle);
		assertNull(view._getNextTitleInfo(title("短篇故事", "聊斋故事", "画皮"), false));
	}
}
