/*
 * Provides a search screen that queries a remote JSON search endpoint for books and shows paged
 * results. It then shows a chosen book's chapter list, and finally resolves a chapter's download
 * address and hands it to MxBookView. Each load runs on a LoadChapterThread worker: the worker
 * queues a progress dialog with a delayed timeout message, does the blocking fetch, then schedules
 * cancelProgress. Results reach mInfos or mBooks and the list views only inside runnables posted
 * to mHandler. mCurSearch and mCurPage are the shared query state, set by the search button,
 * Search and the paging rows before they call LoadTitle.
 */
package com.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.HeadInfo;
import com.ts.ysdw.R;
import com.ts.ysdw.TitleInfo;
import com.ts.ysdw.mainActivity;
import com.ts.ysdw.utility;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MxSearchView extends RelativeLayout{
	/**
	 * Static, so it is shared by every instance; while it is set, mHandler ignores all messages
	 * and ShowProgressDlg does nothing.
	 */
	static boolean sbIsDesroy = false;

	mainActivity m_context = null;
	MenuDialog mMenuDialog = null;
	ImageButton mSearchBt = null;	
	EditText mSearchEdit = null;
	
	ListView mListView1 = null;
	ListView mListView2 = null;
	int mnPageSize = 20;
	String mCurLoadUrl = "";
	String mCurSearch = "";
	/**
	 * 1-based page number sent as the p parameter of the search request; every new search resets
	 * it to 1.
	 */
	int mCurPage = 1;
	BookAdapter mBookAdapter = null;
	/**
	 * Chapter list for the book chosen in mListView1, backing BookAdapter; null until the first
	 * book load posts its result.
	 */
	List<TitleInfo> mBooks = null;

	MyAdapter myAdapter = null;
	/**
	 * Current page of search results backing MyAdapter; it stays null until _LoadTitle posts a
	 * result, and mListView1 gets no adapter before then.
	 */
	List<TitleInfo> mInfos = null;
	ProgressDialog mProgressDialog = null;
	/**
	 * Created without an explicit looper, so it runs on the thread that constructs this view;
	 * worker threads route every UI change through it.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (sbIsDesroy) {
				return;
			}
			// TMMESSAGE is the delayed timeout that ShowProgressDlg queues; when it fires, the
			// dialog is dismissed even if the load is still running.
			if (msg.what == TMMESSAGE)// loading timed out
			{
				mHandler.removeMessages(TMMESSAGE);
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				if( utility.sbIsShowTimeOut)
					Toast.makeText(m_context, "加载数据超时", Toast.LENGTH_SHORT).show();
			}

			super.handleMessage(msg);
		}
	};
/**
 * TIMEOUT is the delay in ms before a TMMESSAGE closes the progress dialog; TMMESSAGE is the what
 * code that cancelProgress removes.
 */
int TIMEOUT = 40000;
int TMMESSAGE = 1;
	public  MxSearchView (Context context)
	{
		super( context);
		// The cast means this view can only be created from a mainActivity; any other Context
		// throws ClassCastException here.
		m_context =(mainActivity) context;
		setView();
	}
	public  MxSearchView (Context context, AttributeSet attrs)
	{
     	super(context, attrs);
    	m_context = (mainActivity) context;
     	setView();
	}
	
	/**
	 * Entry point for a search started from outside the view: it mirrors the key into the edit box
	 * and restarts at page 1. A null or empty key still resets mCurSearch and mCurPage, but only
	 * shows a toast and leaves the lists as they are.
	 */
	public void Search(String key)
	{
		mCurSearch = key;
		mCurPage = 1;
		if ( mCurSearch != null && mCurSearch.length() > 0)
		{			
			mSearchEdit.setText(mCurSearch);
			LoadTitle();
		}
		else
			Toast.makeText(m_context, "请输出搜索条件", Toast.LENGTH_SHORT).show();
	
	}
	void setView()
	{
		mMenuDialog = m_context.mMenuDialog;
		// Inflates into this layout itself, so the findViewById calls below find the inflated
		// children.
		LayoutInflater.from(m_context).inflate( R.layout.txt_search, this);
		
		mSearchBt =  (ImageButton)findViewById(R.id.search_button);
		mSearchEdit = (EditText)findViewById(R.id.local_search_edt);
		mSearchEdit.setTextColor(Color.WHITE);
		
		mListView1 = (ListView)findViewById(R.id.listView1);
		mListView2 = (ListView)findViewById(R.id.listView2);
		
		mSearchBt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurSearch = mSearchEdit.getText().toString();
				mCurPage = 1;
				m_context.HindeSoftInput();
				if ( mCurSearch != null && mCurSearch.length() > 0)
					LoadTitle();
				else
					Toast.makeText(m_context, "请输出搜索条件", Toast.LENGTH_SHORT).show();
			}
		});
		
		

		mListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int postion, long id) {
				// Rows follow MyAdapter: row 0 is previous-page, rows 1..size hold results at
				// index row-1, and row size+1 is next-page. With 10 results, tapping row 0 on page
				// 1 does nothing, row 3 opens mInfos.get(2), and row 11 loads page 2.
				if(postion == 0)
				{
					if( mCurPage > 1)
					{
						mCurPage --;
						LoadTitle();
					}
				}
				else if ( postion > mInfos.size()  )
				{
					mCurPage ++;
					LoadTitle();
				}
				else if ( postion>=1 && postion <= mInfos.size())
				{
					TitleInfo info = mInfos.get(postion - 1);
					if ( info != null)
					{
						LoadBook(info);
					}					
				}
					
			}			
		});
		
		mListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// pos maps straight to mBooks, because BookAdapter adds no paging rows.
				TitleInfo info = mBooks.get(pos);
				OnDownLoadClick(info, m_context);
			}
		});

		// Both adapters are created once and read mInfos and mBooks when they draw, so the load
		// code swaps the list and then sets the adapter again to refresh.
		myAdapter = new MyAdapter();
		mBookAdapter = new BookAdapter();
	}

	/**
	 * Stores strUrl in mCurLoadUrl, then on a worker thread shows a progress dialog and schedules
	 * cancelProgress; no fetch is made in between.
	 */
	void LoadTitle(String strUrl)
	{
		mCurLoadUrl = strUrl;
		LoadChapterThread loadChapterThread = new LoadChapterThread(
				new Runnable() {
					@Override
					public void run() {
						ShowProgressDlg("提示", "正在搜索", TMMESSAGE, TIMEOUT);
						cancelProgress();
					}
				});
		loadChapterThread.start();
	}
	
public void doReflash()
{

}
	void PrePage()
	{

	}
	void NextPage()
	{
	
	}
	/**
	 * Handles a back press inside this view: the chapter list steps back to the results list, and
	 * the results list hides both lists. It returns false only when neither list is visible, so
	 * the caller can handle the press itself.
	 */
	public boolean back()
	{
		boolean bRet = true;
		if ( mListView2.getVisibility()==VISIBLE)
		{
			mListView1.setVisibility(VISIBLE);
			mListView2.setVisibility(GONE);
		}
		else if ( mListView1.getVisibility()==VISIBLE )
		{
			mListView1.setVisibility(GONE);
			mListView2.setVisibility(GONE);
		}
		else				
			bRet = false;
		return bRet;
	}
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Adds two rows, previous-page at 0 and next-page at the end; mInfos is set before
			// setAdapter in _LoadTitle, so it is non-null here.
			return mInfos.size() + 2;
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
		public View getView(int position, View convertView, ViewGroup parent) {

			String strText = "";

			ViewGroup group = null;
			TextView text = null;
			// A new row is inflated on each call and convertView is not reused; paging rows use
			// listitem and result rows use bookitem.
			if (position == 0) {
				group = (ViewGroup) m_context.getLayoutInflater().inflate(
						R.layout.listitem, null);
				text = (TextView) group.findViewById(R.id.TextView01);
				strText = "上一页";
			}
			else if (position == mInfos.size() + 1) {
				group = (ViewGroup) m_context.getLayoutInflater().inflate(
						R.layout.listitem, null);
				text = (TextView) group.findViewById(R.id.TextView01);
				strText = "下一页";
			} else {
				TitleInfo info = mInfos.get(position-1);				
				strText = info.mStrName ;
				
				group = (ViewGroup) m_context.getLayoutInflater().inflate(
						R.layout.bookitem, null);

				text = (TextView) group.findViewById(R.id.title);
				TextView detail = (TextView) group.findViewById(R.id.detail);
				TextView demo = (TextView) group.findViewById(R.id.demo);
				detail.setText(info.mstrDes);
				demo.setText("作者:"+info.mstrAuthor);				
			}

			text.setText(strText);

			return group;
		}

	}
	
	/**
	 * Called from worker threads, so the dialog is created in a post to mHandler. The delayed
	 * DelayMsg fires after DelayTime ms unless cancelProgress has run.
	 */
	void ShowProgressDlg(final String title, final String message, final int DelayMsg, final int DelayTime) {
		if (sbIsDesroy)
			return;
		if (m_context != null) {
			// Drops any earlier dialog before posting a new one, so mProgressDialog refers to at
			// most one dialog.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			if (mHandler != null)
				mHandler.post(new Runnable() {
					public void run() {
						mProgressDialog = ProgressDialog.show(m_context, title, message, true, true,
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
									}
								});
					}
				});
			// A timeout is queued on every call; it is cleared only by cancelProgress's
			// removeMessages or by the timeout branch of mHandler itself.
			mHandler.sendEmptyMessageDelayed(DelayMsg, DelayTime);
		}
	}
	
	/**
	 * The dismiss runs on mHandler 500 ms later, after the posted dialog exists, and drops the
	 * pending timeout. It re-checks for null because the timeout may already have closed the dialog.
	 */
	void cancelProgress() {
		if( mainActivity.s_bIsDestroy)
			return;
		if (m_context != null && mHandler != null) {

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mHandler.removeMessages(TMMESSAGE);
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					// Cleared so that the timeout branch, which checks for null, does not dismiss
					// the same dialog again.
					mProgressDialog = null;
				}
			}, 500);
		}
	}

	/**
	 * Blocking network call, so it runs only on worker threads. The list it returns is never null:
	 * a missing "matches" array gives an empty list. A JSONException, such as a missing "result"
	 * object, returns whatever entries were added before it was thrown.
	 */
	List<TitleInfo> getTitles(int nPage, String key)
	{
		List<TitleInfo> infos = new ArrayList<TitleInfo>();
		String url = "http://api.shupeng.com/search?onebox=0&psize=10&format=txt&q="
				+ URLEncoder.encode(key) + "&p=" + nPage;
		
		utility.Log("", "mCurPage:"+mCurPage + " "+url);
		String strRes = MxBookView.getHttpRes(url);
		try {
			JSONObject root = new JSONObject(strRes);
			if (root != null) {
				JSONObject res = root.getJSONObject("result");

				if (res != null) {

					JSONArray books = null;
					try {
						books = res.getJSONArray("matches");
					} catch (Exception e) {}
					
					// The books != null test covers the case where "matches" was absent and its
					// lookup failed silently.
					for (int i = 0; books != null && i < books.length(); i++) {
						JSONObject book = books.getJSONObject(i);
						TitleInfo info = new TitleInfo();
						info.mbookID = MxBookView.getJsonInt(book,"id");
						info.mstrDes = MxBookView.getJsonString(book, "intro");
						info.mStrTitle = MxBookView.getJsonString(book, "chapter");
						info.mstrAuthor = MxBookView.getJsonString(book, "author");
						info.mnViewcount = MxBookView.getJsonInt(book,"viewcount");
						info.mStrThumb = MxBookView.getJsonString(book, "thumb");
						info.mnChapterID = MxBookView.getJsonInt(book, "chapterid");
						info.mStrName = MxBookView.getJsonString(book, "name");
						// Overwrites the chapter value read above with the name and author on two
						// lines; name X and author Y give "X\r\n作者:Y".
						info.mStrTitle = info.mStrName+"\r\n作者:"+info.mstrAuthor;
						infos.add(info);

					}
				}

			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return infos;
	
	}
	/**
	 * Thread that runs one Runnable; every load in this class goes through it so that network work
	 * stays off the thread of mHandler.
	 */
	public class LoadChapterThread extends Thread {
		Runnable mRunnable = null;

		public LoadChapterThread(Runnable run) {
			mRunnable = run;
		}

		public void run() {
			if (mRunnable != null)
				mRunnable.run();
		}
	}
	void LoadTitle()
	{
		LoadChapterThread loadChapterThread = new LoadChapterThread(
				new Runnable() {
					@Override
					public void run() {
						// The order matters: the dialog is queued first, the fetch then blocks
						// this worker, and cancelProgress schedules the dismissal after it. A
						// fetch longer than TIMEOUT lets TMMESSAGE close the dialog first.
						ShowProgressDlg("提示", "正在加载数据", TMMESSAGE, TIMEOUT);
						_LoadTitle();
						cancelProgress();
					}
				});
		loadChapterThread.start();
	}
	private void _LoadTitle()
	{
		// Fetched on the worker thread; the list and its adapter change together on mHandler.
		final List<TitleInfo> infos = getTitles(mCurPage, mCurSearch);
		mHandler.post( new Runnable() {
			
			@Override
			public void run() {
				// mInfos is replaced before setAdapter, so getCount and getView see the new page.
				mInfos = infos;
				mListView1.setAdapter(myAdapter);
				mListView1.setVisibility(View.VISIBLE);
				mListView2.setVisibility(View.GONE);
			}
		});
	}
	void LoadBook(final TitleInfo info)
	{
		LoadChapterThread loadChapterThread = new LoadChapterThread(
				new Runnable() {
					@Override
					public void run() {
						
						ShowProgressDlg("提示", "正在加载数据", TMMESSAGE, TIMEOUT);
						_LoadBook(info);
						cancelProgress();						
					}
				});
		loadChapterThread.start();
	}
	void _LoadBook(final TitleInfo info)
	{
		// Blocking chapter fetch by book id, done on the worker thread before anything is posted.
		final List<TitleInfo> books = MxBookView.getChapters(info.mbookID, info);
		mHandler.post( new Runnable() {
			
			@Override
			public void run() {
				mBooks = books;
				mListView2.setAdapter(mBookAdapter);
				mListView2.setVisibility(View.VISIBLE);
				mListView1.setVisibility(View.GONE);
			}
		});
	}
	
	class BookAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 while mBooks is still null, so the list can be drawn before any book has
			// loaded.
			return mBooks == null ? 0 : mBooks.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			TitleInfo info = mBooks.get(position);
			String strText = info.mStrName ;

			ViewGroup group = (ViewGroup) m_context.getLayoutInflater()
					.inflate(R.layout.bookitem, null);

			TextView text = (TextView) group.findViewById(R.id.title);
			TextView detail = (TextView) group.findViewById(R.id.detail);
			TextView demo = (TextView) group.findViewById(R.id.demo);
			detail.setText(info.mStrTitle);
			demo.setText("作者:"+info.mstrAuthor);
			text.setText(strText);
			return group;
		}
	}
	

		
		/**
		 * Asks for confirmation first. The confirm label sits on the negative button and starts
		 * _OnDownLoadClick, while the positive button only closes the dialog. A null info shows
		 * nothing.
		 */
		public void OnDownLoadClick(final TitleInfo info, final Context ctx)
		{
			if (info != null) {
				
				new AlertDialog.Builder(ctx).setTitle("下载")
						.setMessage("是否下文件:" + info.mStrName+" "+info.mStrTitle).setNegativeButton("是",  
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									_OnDownLoadClick( info, ctx);
							}
								})
						.setPositiveButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).show();
			}
		}
		
		public void _OnDownLoadClick(final TitleInfo srcinfo, final Context ctx)
		{
			// Works on a clone, so the entry held in mBooks keeps its values unless the address
			// resolves; only then is srcinfo.mStrUrl updated too.
			final TitleInfo info = srcinfo.Clone();
			
			LoadChapterThread loadChapterThread = new LoadChapterThread(new Runnable(){

				@Override
				public void run() {
						ShowProgressDlg("提示", "正在获取下载地址", TMMESSAGE, TIMEOUT);
						HeadInfo hinfo = new HeadInfo();
						// Blocking request that resolves the real address and fills hinfo; an
						// hinfo.mLeght above 0 means a length was found and is copied onto the
						// clone.
						final String strUrl = hinfo.getRealUrl(info.mStrUrl,hinfo);
						cancelProgress();
						if (hinfo.mLeght > 0) {
							info.mnAcceptRanges =(hinfo.mIsAcceptRanges ?1:0);
							info.mnTotalSize = hinfo.mLeght ;
						}
						
						mHandler.post(new Runnable(){
						@Override
										public void run() {
							// There are three outcomes. An unknown size (mnTotalSize <= 0) with an
							// http address not on the excluded host asks the user before
							// downloading. A known size with such an address downloads at once. A
							// null or non-matching address shows a busy toast.
							if (  info.mnTotalSize <= 0 && strUrl != null && strUrl.contains("http://") && !strUrl.contains("www.shupeng.com")) 
							{
																utility.Log("", "_OnDownLoadClick 地址失效 "+strUrl);
																utility.Log("", "_OnDownLoadClick 地址失效2 "+info.mStrUrl);
																if (strUrl != null && strUrl.contains("http://")
																		&& !strUrl.contains("www.shupeng.com")) {
							
																	new AlertDialog.Builder(ctx)
																	.setTitle("告警")
																	.setMessage("该地址不稳定，不能确定文件大小，是否继续下载，")
																			.setNegativeButton(
																					"是",
																					new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(
																								DialogInterface dialog,
																								int which) {
																							// size unknown: use a large placeholder size
																							info.mnTotalSize = 20000123;
																							// Only the clone gets the resolved address on this
																							// path; srcinfo keeps its old one.
																							info.mStrUrl = strUrl;
																							 MxBookView._OnDownLoadClick2(info, ctx);																							
																						}
																					})
																			.setPositiveButton(
																					"取消",
																					new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(
																								DialogInterface dialog,
																								int which) {

																						}
																					}).show();
																}
							}
																	
														else
														{
														 if (strUrl != null && strUrl.contains("http://")
																	&& !strUrl.contains("www.shupeng.com")) {
														 info.mStrUrl = strUrl;
														 // Written back to the entry from mBooks so that it
														 // keeps the resolved address.
														 srcinfo.mStrUrl =strUrl;
														 Toast.makeText(ctx, "获取地址成功", Toast.LENGTH_SHORT).show();
														 MxBookView._OnDownLoadClick2(info, ctx);
														 }
														else
														{
															Toast.makeText(ctx, "该地址服务器繁忙，请稍后再试。", Toast.LENGTH_LONG).show();
															utility.Log("", "_OnDownLoadClick 地址过时 "+strUrl);
															utility.Log("", "_OnDownLoadClick 地址过时2 "+info.mStrUrl);
														}
														}
									}});
							}
						});
							loadChapterThread.start();
		}
}
