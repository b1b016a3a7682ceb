/*
 * Shows a popup window holding a short list of placeholder rows, each labelled with a menu caption
 * and its position. The constructor inflates the popup layout, stores the activity and both
 * location strings, and attaches MenuAdapter, which inflates each row through mActivity.
 */
package com.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ts.ysdw.R;

public class NetBookMenuWindow extends PopupWindow {
	public NetBookMenuWindow(Activity context,String Provice,String city) {
		super(context);
		// Field initializers run right after super(), before this body, so these assignments are
		// not reset to the defaults below.
		mProvince = Provice;
		mCity = city;
				mActivity = context;
				m_popuView = context.getLayoutInflater().inflate(
						R.layout.pop_context_menu_dialog, null);
				setBackgroundDrawable(null);

		setContentView(m_popuView);
		mListView = (ListView)m_popuView.findViewById(R.id.menu_dialog_list);
		menuAdapter = new MenuAdapter();
		mListView.setAdapter(menuAdapter);
	}
	
	Activity mActivity = null;
	String mProvince = "";
	String mCity  = "";
	ListView mListView;
	String mTitle  = "";
	public View m_popuView = null;
	

	MenuAdapter menuAdapter = null;
	
	class  MenuAdapter extends BaseAdapter
    {

		@Override
		public int getCount() {
			// The row count is fixed at 2, whatever province and city were passed.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			View row = mActivity.getLayoutInflater().inflate(R.layout.listitem, null);
			
			TextView text = (TextView)row.findViewById(R.id.TextView01);			
			ImageView imageBookmark = (ImageView) row
					.findViewById(R.id.ImageView02);
			((View)imageBookmark.getParent()).setVisibility(View.GONE);
			
			text.setText("菜单"+pos);
			// Odd positions get a translucent grey background, so row 1 is shaded and row 0 is
			// not.
			if ((pos&0x1) != 0)
			{
				row.setBackgroundColor(0x20808080);
			}
			return row;
		}
    	
    }
	

}
