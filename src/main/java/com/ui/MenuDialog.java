/*
 * Shows a popup list without a title at a given screen point. setPosition picks the rows and
 * setListener names the receiver and the title. A tap passes the row's case number, with that
 * title, to the listener before the dialog closes. mnTypes and mStrItems are parallel arrays, one
 * entry per row.
 */
package com.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ts.ysdw.R;
import com.ts.ysdw.TitleInfo;

/**
 * Context menu for a title; each row hands its case number and the title to the listener.
 */
public class MenuDialog extends Dialog {
	public static final int MENU_NETBOOK = 1;

	public interface MenuListener
	{
		int OnMessage(int nType, TitleInfo info);
	}

	Activity mActivity = null;
	MenuListener mListener = null;
	TitleInfo mInfo = null;
	ListView mListView = null;
	/**
	 * These stay empty until setPosition chooses a menu, so a dialog shown earlier has no rows.
	 */
	int[] mnTypes = new int[0];
	String[] mStrItems = new String[0];
	MenuAdapter mMenuAdapter = new MenuAdapter();

	public MenuDialog(Activity context)
	{
		super(context);
		mActivity = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_context_menu_dialog);
		mListView = (ListView) findViewById(R.id.menu_dialog_list);
		mListView.setAdapter(mMenuAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Without a listener a tap only dismisses the dialog.
				if (mListener != null)
					mListener.OnMessage(mnTypes[pos], mInfo);
				dismiss();
			}
		});
	}

	public void setListener(MenuListener listener, TitleInfo info)
	{
		mListener = listener;
		mInfo = info;
	}

	/**
	 * Places the dialog's top left at x, y and shows the rows of the given menu.
	 */
	public void setPosition(int x, int y, int nMenuType)
	{
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = x;
		params.y = y;
		getWindow().setAttributes(params);
		// Any other menu type keeps the rows already set.
		if (nMenuType == MENU_NETBOOK)
		{
			// Row i runs case mnTypes[i]: the first row sends 0 and the last sends 11.
			mnTypes = new int[] { 0, 3, 5, 12, 11 };
			mStrItems = new String[] { "优先下载", "添加到下载列表", "在线播放", "继续下载", "清除所有数据并退出" };
		}
		mMenuAdapter.notifyDataSetChanged();
	}

	class MenuAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return mStrItems.length;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			// A fresh row is inflated on every call; the recycled view argument is not reused.
			View row = mActivity.getLayoutInflater().inflate(R.layout.listitem, null);
			ImageView imageBookmark = (ImageView) row.findViewById(R.id.ImageView02);
			((View) imageBookmark.getParent()).setVisibility(View.GONE);
			((TextView) row.findViewById(R.id.TextView01)).setText(mStrItems[pos]);
			// Odd rows get a translucent grey background with alpha 0x20, so the rows alternate in
			// shade.
			if ((pos & 1) != 0)
				row.setBackgroundColor(0x20808080);
			return row;
		}
	}
}
