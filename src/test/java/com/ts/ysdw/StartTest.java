/*
 * Tests the start screen: the list of seven headers, back navigation, and the timeout of the
 * progress dialog. Back first closes the search results, then hides one list at a time from titles
 * up to headers, and only then finishes the activity.
 */
package com.ts.ysdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ui.MxSearchView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppCase {

	@Test
	public void startShowsTheSevenHeaders()
	{
		assertEquals(Arrays.asList("有声小说", "相声", "书评", "百家讲坛", "儿童文学", "英语学习", "高质量睡眠"), rows(heads));
	}

	@Test
	public void backStepsUpOneListAtATimeThenCloses() throws Exception
	{
		ListView results = list(R.id.search_view, R.id.listView1);
		click(heads, 0);
		click(groups, 0);
		click(books, 1);
		((MxSearchView) mActivity.findViewById(R.id.search_view)).Search("鲁迅");
		waitFor(() -> results.getVisibility() == View.VISIBLE);

		// Ordered from the deepest list up: each back must hide shown[i] and reveal shown[i + 1].
		ListView[] shown = { titles, books, groups, heads };
		mActivity.onBackPressed();
		// The first back closes only the search results and leaves the titles showing.
		assertEquals(View.GONE, results.getVisibility());
		for (int i = 0; i < 3; i++)
		{
			assertEquals(View.VISIBLE, shown[i].getVisibility());
			mActivity.onBackPressed();
			assertEquals(View.GONE, shown[i].getVisibility());
			assertEquals(View.VISIBLE, shown[i + 1].getVisibility());
		}
		assertFalse(mActivity.isFinishing());
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void progressDialogClosesWhenItsTimeoutFires()
	{
		// The flag is static, so the finally block resets it to keep it from affecting other
		// tests.
		utility.sbIsShowTimeOut = true;
		try {
			mActivity.ShowProgressDlg("正在加载", "正在加载书目", 14, 20000);
			ProgressDialog dialog = mActivity.mProgressDialog;
			// With a 20000 ms timeout, the dialog is still open after 19 s and closed after a
			// further second, with the timeout toast shown.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19000));
			assertTrue(dialog.isShowing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertFalse(dialog.isShowing());
			assertEquals("加载数据超时", ShadowToast.getTextOfLatestToast());
		} finally {
			utility.sbIsShowTimeOut = false;
		}
	}
}
