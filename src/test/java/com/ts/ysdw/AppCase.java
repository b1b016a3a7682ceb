package com.ts.ysdw;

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

import stub.StubServer;

/**
 * Starts the stand-in server and mainActivity as the device would, and reads and taps its lists.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected mainActivity mActivity;

	@Before
	public void startApp() throws Exception
	{
		StubServer.start();
		mActivity = Robolectric.buildActivity(mainActivity.class).setup().get();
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
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			rows.add(texts(lv.getAdapter().getView(i, null, lv)).trim());
		return rows;
	}

	static String texts(View v)
	{
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String str = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			str += texts(((ViewGroup) v).getChildAt(i));
		return v.getVisibility() == View.VISIBLE ? str : "";
	}

	public static void click(ListView lv, int pos) throws Exception
	{
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		waitFor(() -> true);
	}

	/** Runs the main looper, while worker threads answer, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 500 && !condition.call(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
