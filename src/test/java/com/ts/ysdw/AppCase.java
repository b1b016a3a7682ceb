/*
 * Gives each test a running app. startApp starts StubServer, builds mainActivity through its whole
 * start-up and looks up the four catalogue lists by id. The helpers read rows as visible text, tap
 * rows and run the main looper while worker threads finish, so tests can drive the screen the way
 * a user would.
 */
package com.ts.ysdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.StubServer;

/**
 * Starts the stand-in server and mainActivity as the device would, and reads and taps its lists.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected mainActivity mActivity;
	protected ListView heads, groups, books, titles;

	@Before
	public void startApp() throws Exception
	{
		StubServer.start();
		mActivity = Robolectric.buildActivity(mainActivity.class).setup().get();
		// heads, groups, books and titles are listView4 down to listView1 of the catalogue view.
		heads = list(R.id.netbook_view, R.id.listView4);
		groups = list(R.id.netbook_view, R.id.listView3);
		books = list(R.id.netbook_view, R.id.listView2);
		titles = list(R.id.netbook_view, R.id.listView1);
	}

	static final String MEDIA = "http://media.example.com/";

	/** Registers the addresses with the device's player, each one second long. */
	static void media(String... paths)
	{
		// The second MediaInfo argument, 0, gives no preparation delay, so idling the looper for
		// 1000 ms reaches completion.
		for (String path : paths)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + path), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	protected void assertPlaying(String path)
	{
		assertEquals(DataSource.toDataSource(MEDIA + path), shadowOf(mActivity.mMediaPlayer).getDataSource());
		// STARTED shows that onPrepared ran with bPlay set, not just that the source was chosen.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mActivity.mMediaPlayer).getState());
	}

	/** A list of the search panel (R.id.search_view) or of the catalogue (R.id.netbook_view). */
	protected ListView list(int viewId, int listId)
	{
		return (ListView) mActivity.findViewById(viewId).findViewById(listId);
	}

	/** Each row's shown texts, joined by spaces. */
	public static List<String> rows(ListView lv)
	{
		List<String> rows = new ArrayList<String>();
		// A list with no adapter yet gives an empty list rather than failing.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			rows.add(texts(lv.getAdapter().getView(i, null, lv)).trim());
		return rows;
	}

	static String texts(View v)
	{
		// A TextView's text counts before its own visibility is checked; a hidden parent group
		// yields an empty string, which is how MenuDialog's hidden bookmark drops out.
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String str = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			str += texts(((ViewGroup) v).getChildAt(i));
		return v.getVisibility() == View.VISIBLE ? str : "";
	}

	public static void click(ListView lv, int pos) throws Exception
	{
		// A fresh row view is passed, as a real tap would give; waitFor then idles the looper once
		// so handlers posted by the click run.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		waitFor(() -> true);
	}

	/** Runs the main looper, while worker threads answer, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		// At most 500 rounds of 20 ms, about ten seconds, before the final assertion fails the
		// test.
		for (int i = 0; i < 500 && !condition.call(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
