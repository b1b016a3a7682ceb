/*
 * Fetches a text list on its own thread, turns each line into a TitleInfo under the given group
 * and book, and posts the list through the handler as message 0.
 */
package com.base;

import android.os.Handler;

import com.ts.ysdw.TitleInfo;
import com.ui.MxBookView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a book's list of titles, one "title|address" a line, and hands them to the handler as
 * message 0; a failed fetch hands on an empty list.
 */
public class LoadCityThread extends Thread {
	String mStrProvince;
	String mStrCity;
	String mStrUrl;
	Handler mHandler;

	public LoadCityThread(String province, String city, String title, String url, Handler handler)
	{
		mStrProvince = province;
		mStrCity = city;
		mStrUrl = url;
		mHandler = handler;
	}

	@Override
	public void run()
	{
		List<TitleInfo> infos = new ArrayList<TitleInfo>();
		for (String line : MxBookView.getHttpRes(mStrUrl).split("\n"))
		{
			// The split is at the last '|', so a title may itself contain '|'. A line with no '|',
			// or one starting with it (an empty title), is skipped, as is the single empty line an
			// empty body gives.
			int n = line.lastIndexOf('|');
			if (n <= 0)
				continue;
			TitleInfo info = new TitleInfo();
			info.mStrProvince = mStrProvince;
			info.mStrCity = mStrCity;
			info.mStrTitle = line.substring(0, n).trim();
			info.mStrUrl = line.substring(n + 1).trim();
			infos.add(info);
		}
		mHandler.obtainMessage(0, infos).sendToTarget();
	}
}
