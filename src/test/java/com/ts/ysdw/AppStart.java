/*
 * Walks the activity's view tree from the decor view and prints each row of every shown list, one
 * line per row.
 */
package com.ts.ysdw;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;

/**
 * The start: the device's part alone. It starts the stand-in server and mainActivity, and prints
 * the rows of each list that the screen shows. Run it with
 * mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends AppCase {

	@Test
	public void start()
	{
		print(mActivity.getWindow().getDecorView());
	}

	void print(View v)
	{
		// isShown needs the list and all its ancestors to be visible, so hidden panels print
		// nothing; the walk still descends into every child.
		if (v instanceof ListView && v.isShown())
			for (String row : rows((ListView) v))
				System.out.println(row);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			print(((ViewGroup) v).getChildAt(i));
	}
}
