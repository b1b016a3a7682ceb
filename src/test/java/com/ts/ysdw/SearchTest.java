/*
 * Tests the search view against the stub book service. A search fills listView1 with one page of
 * matches framed by 上一页 and 下一页 rows. Tapping a match fills listView2 with its chapters. Tapping a
 * chapter opens a dialog whose confirmation makes the app resolve the chapter's address and
 * download it, or show a toast or warning instead. Waits poll the lists because loading runs on
 * other threads. The last test calls HeadInfo.getRealUrl directly to check how it follows
 * redirects.
 */
package com.ts.ysdw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.base.HeadInfo;
import com.ui.MxSearchView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

public class SearchTest extends AppCase {

	ListView results()
	{
		return list(R.id.search_view, R.id.listView1);
	}

	ListView chapters() throws Exception
	{
		((MxSearchView) mActivity.findViewById(R.id.search_view)).Search("三国");
		// Three rows means the two paging rows plus a single match, so row 1 below is that match.
		waitFor(() -> results().getVisibility() == View.VISIBLE && rows(results()).size() == 3);
		click(results(), 1);
		ListView chapters = list(R.id.search_view, R.id.listView2);
		waitFor(() -> chapters.getVisibility() == View.VISIBLE);
		return chapters;
	}

	/** Taps a chapter and confirms its download. */
	void download(int pos) throws Exception
	{
		click(chapters(), pos);
		// The confirming button is the dialog's negative one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void searchListsOnePageFramedByPagingRows() throws Exception
	{
		((EditText) mActivity.findViewById(R.id.local_search_edt)).setText("鲁迅");
		mActivity.findViewById(R.id.search_button).performClick();
		// Twelve rows are ten books between the two paging rows.
		waitFor(() -> results().getVisibility() == View.VISIBLE && rows(results()).size() == 12);
		assertEquals("上一页", rows(results()).get(0));
		assertEquals("呐喊 小说集，收《狂人日记》《孔乙己》等篇。 作者:鲁迅", rows(results()).get(1));
		assertEquals("下一页", rows(results()).get(11));
		// Row 11 is 下一页; the second page holds the two remaining books, again framed by the paging
		// rows.
		click(results(), 11);
		waitFor(() -> rows(results()).size() == 4);
		assertEquals(Arrays.asList("上一页", "二心集 杂文集。 作者:鲁迅", "南腔北调集 杂文集。 作者:鲁迅", "下一页"), rows(results()));
	}

	@Test
	public void aSecondSearchKeepsTheShownRowsUntilItsPageArrives() throws Exception
	{
		MxSearchView search = (MxSearchView) mActivity.findViewById(R.id.search_view);
		search.Search("鲁迅");
		waitFor(() -> results().getVisibility() == View.VISIBLE && rows(results()).size() == 12);
		search.Search("三国");
		// Joins every LoadChapterThread that is alive, so the second search's fetch has finished
		// before the row count is checked.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof MxSearchView.LoadChapterThread)
				thread.join();
		// Fetched but not yet posted to the list: the shown page stays.
		assertEquals(12, rows(results()).size());
		waitFor(() -> rows(results()).size() == 3);
	}

	@Test
	public void aMatchListsItsChapters() throws Exception
	{
		assertEquals(Arrays.asList("三国演义 第一回 作者:罗贯中", "三国演义 第二回 作者:罗贯中", "三国演义 第三回 作者:罗贯中",
				"三国演义 第四回 作者:罗贯中"), rows(chapters()));
	}

	@Test
	public void aConfirmedChapterIsResolvedAndDownloaded() throws Exception
	{
		download(0);
		waitFor(() -> ShadowToast.showedToast("获取地址成功"));
		// Chapter titles are looked up under an empty category.
		waitFor(() -> DownloadData.Instance().getTitleInfo(mActivity, "", "三国演义", "第一回").mnIsFinish == 1);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/dl.example.com/sgyy/1.txt")), Files.readAllBytes(
				Paths.get(DownloadData.Instance().getTitleInfo(mActivity, "", "三国演义", "第一回").mStrLocalUrl)));
	}

	@Test
	public void aChapterOfUnknownSizeAsksFirst() throws Exception
	{
		// Index 2 is the chapter whose file comes without a length, so the app raises the 告警
		// dialog instead of downloading at once.
		download(2);
		waitFor(() -> "告警".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
	}

	@Test
	public void aChapterStillOnTheServiceGivesTheBusyToast() throws Exception
	{
		// Index 1 is the chapter whose download link answers with the service's own page instead
		// of a redirect.
		download(1);
		waitFor(() -> ShadowToast.showedToast("该地址服务器繁忙，请稍后再试。"));
	}

	@Test
	public void aFailedAnswerGivesAnEmptyPage() throws Exception
	{
		// Port 1 makes every proxied http request fail; StubServer.start in the finally block
		// points the proxy back at the running server for the other tests.
		System.setProperty("http.proxyPort", "1");
		try {
			((MxSearchView) mActivity.findViewById(R.id.search_view)).Search("鲁迅");
			waitFor(() -> results().getVisibility() == View.VISIBLE);
			// Even with no answer, the list shows both paging rows and nothing between them.
			assertEquals(Arrays.asList("上一页", "下一页"), rows(results()));
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void getRealUrlFollowsTwoRedirects() throws Exception
	{
		HeadInfo hinfo = new HeadInfo();
		// The address at the end of the redirect chain is returned, and hinfo is filled with that
		// file's length and its range support.
		assertEquals("http://dl.example.com/sgyy/1.txt", hinfo.getRealUrl("http://www.shupeng.com/down/1/4", hinfo));
		assertEquals(Files.size(Paths.get("stubs/data/files/dl.example.com/sgyy/1.txt")), hinfo.mLeght);
		assertTrue(hinfo.mIsAcceptRanges);
	}
}
