/*
 * Checks that netbookView's popup menu opens with its two rows 菜单0 and 菜单1 and that CloseMenu
 * hides it again.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ts.ysdw.AppCase;
import com.ts.ysdw.R;

import java.util.Arrays;

import org.junit.Test;

public class NetBookMenuWindowTest extends AppCase {

	@Test
	public void showMenuShowsTwoRowsAndCloseMenuHidesThem()
	{
		netbookView view = (netbookView) mActivity.findViewById(R.id.netbook_view);
		view.ShowMenu(view.mListView1);
		assertTrue(view.mPopuWindow.isShowing());
		assertEquals(Arrays.asList("菜单0", "菜单1"), rows(view.mPopuWindow.mListView));
		view.CloseMenu();
		assertFalse(view.mPopuWindow.isShowing());
	}
}
