/*
 * Builds a four-level browser of audio titles: category headings, then provinces, then cities,
 * then titles, each in its own ListView, with one level shown at a time and back() stepping up a
 * level. Each selection is stored in shared fields (mnIndex, mCurProvince, mCurCity), which the
 * adapters and getTitleInfo read when they fill the next level from RtspData. When a city stores
 * only two ordinary titles, they are expanded into a numbered series through SpitNumber, and
 * _getNextTitleInfo walks the same series to find the next or previous item for playback. Long
 * presses and row buttons open the activity's MenuDialog, whose listener queues downloads, plays,
 * resumes or wipes all stored data. The hosting Context must be a mainActivity whose mMenuDialog
 * already exists.
 */
package com.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.HttpDownloader;
import com.base.LoadCityThread;
import com.ts.ysdw.DownloadData;
import com.ts.ysdw.R;
import com.ts.ysdw.RtspData;
import com.ts.ysdw.TitleInfo;
import com.ts.ysdw.mainActivity;
import com.ts.ysdw.utility;

import java.util.ArrayList;
import java.util.List;

/*
 * used to show the ts list, include province ,city ,title
 */
public class netbookView extends RelativeLayout{
	
	/**
	 * Hosting activity; both constructors cast the Context to it, so any other Context type throws
	 * ClassCastException.
	 */
	mainActivity m_context = null;
	ListView mListView1 = null; // for header
	ListView mListView2 = null; // for Province
	ListView mListView3 = null; // for city
	ListView mListView4 = null;// for title
	/**
	 * For categories other than 1 and 3, mCurProvince holds the heading text itself rather than a
	 * province from the list.
	 */
	String mCurProvince = null;
	String mCurCity = null;
	List<String> mProvinces = null;
	List<String> mCitys = null;
	List<TitleInfo>  mTitleInfos = null;
	AdapterForProvince mAdapterForProvince = null;
	AdapterForCity mAdapterForCity = null;
	AdapterForTitle mAdapterForTitle = null;
	NetBookMenuWindow mPopuWindow = null;
	/**
	 * One-based category number (heading position + 1), passed as a string to RtspData queries;
	 * categories 1 and 3 show the province level, and the others go straight to cities.
	 */
	int mnIndex = 1;
	/**
	 * Handles MenuDialog actions by type code: 0, 3 and 12 write the title into DownloadData, 5
	 * and 12 start playback, and 11 wipes stored data and closes the activity; other codes do
	 * nothing and return 0.
	 */
	MenuDialog.MenuListener mMenuListener = new MenuDialog.MenuListener()
	{

		@Override
		public int OnMessage(int nType, TitleInfo info) {
			switch(nType)
			{
			case 0:
				if(info != null)
				{
					// Ranks the title above every existing favorite: with a current maximum of 30
					// it gets 40.
					info.mnFavLevel = DownloadData.Instance().getMaxFavLevel(m_context)+10;
					Toast.makeText(m_context,(info.mStrTitle + "添加到下载列表"+info.mnIsFinish), Toast.LENGTH_SHORT).show();
					DownloadData.Instance().UpdateOrInsert(m_context, info,false);
					return 0;
				}
				else
					return -1;
			case 3:
				if(info != null )
				{
					// Resetting the finish flag stores the item as not yet downloaded.
					info.mnIsFinish =0;
					Toast.makeText(m_context,(info.mStrTitle + "添加到下载列表"), Toast.LENGTH_SHORT).show();
					DownloadData.Instance().UpdateOrInsert(m_context, info,false);
				}
				else
					return -1;
				
				break;
			case 5:// play on line
				if(info != null && m_context != null)
				{
					m_context.PlayData(info,true,false);
				}
				
				break;
			case 12://continue to download
				{
					// Clears the error count and finish flag so the stored record can be resumed,
					// then plays it with mbIsDownLoadPlay set.
					info.mnConnectError =0;
					info.mnIsFinish =0;
					info.mbIsDownLoadPlay = true;
					Toast.makeText(m_context,(info.mStrTitle + "继续下载"), Toast.LENGTH_SHORT).show();
					DownloadData.Instance().UpdateOrInsert(m_context, info,false);
					HttpDownloader.Instance().ivalidate();
					info.mbIsDownLoadPlay = true;
					m_context.PlayData(info,true,false);
				}
				break;
			case 11:// clear all data and quit
				{
					// Deletes both data tables and every default SharedPreferences entry, then
					// finishes the activity; commit() writes the preferences synchronously before
					// finish runs.
					RtspData.Instance().DeleteAll(m_context);
					DownloadData.Instance().DeleteAll(m_context);
                    SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(m_context).edit(); 
                    editor.clear(); 
                    editor.commit();
                    m_context.finish();
				}
				break;
			default:	
				break;
			}
			
			return 0;
		}
		
	};

	public netbookView(Context context) {
		super(context);
		m_context = (mainActivity) context;
		setView();
	}
	public netbookView(Context context, AttributeSet attrs) {
		super(context, attrs);
				m_context = (mainActivity) context;
		setView();
	}
	/**
	 * Returns true when a level was closed, and false when none of the three lower lists is
	 * visible. The city level returns to provinces only for categories 1 and 3, which is the same
	 * rule the heading click used to reach it.
	 */
	public boolean back()  // go back one list level
	{
		if (mListView4.getVisibility() == View.VISIBLE)	
		{
			mListView4.setVisibility(View.GONE);
			mListView3.setVisibility(View.VISIBLE);
			
		}
		else if (mListView3.getVisibility() == View.VISIBLE)
		{
			if(mnIndex == 1 || mnIndex ==3)
				mListView2.setVisibility(View.VISIBLE);
			else
				mListView1.setVisibility(View.VISIBLE);
			mListView3.setVisibility(View.GONE);}
		else if (mListView2.getVisibility() == View.VISIBLE)
		{mListView2.setVisibility(View.GONE);mListView1.setVisibility(View.VISIBLE);}
		else
			return false;
		return true;
	}
	MenuDialog mMenuDialog = null;
	TitleInfo mCurBaseInfo = null;
	AdapterForHead mAdapterForHead = null;
	/**
	 * With an anchor view, the y position is the view's on-screen top plus 25 pixels and yoffset
	 * is ignored; without one, both offsets are used as given.
	 */
	public void TogleMenu(View v,int xoffset,int yoffset,TitleInfo info)
	{
		if(v != null)
		{			
			mMenuDialog.setListener(mMenuListener,info);
			int[] location = new int[2];
		    v.getLocationOnScreen(location);
			mMenuDialog.setPosition(xoffset, location[1]+25, MenuDialog.MENU_NETBOOK);
			mMenuDialog.show();
	        
		}	
		else
		{
			mMenuDialog.setListener(mMenuListener,info);
			mMenuDialog.setPosition(xoffset, yoffset,MenuDialog.MENU_NETBOOK);
			mMenuDialog.show();
		}
	}

	/**
	 * Shows the popup as a 150x200 dropdown, shifted 100 left and 10 down from v, and only when it
	 * is not already showing.
	 */
	void ShowMenu(View v)
	{
		if(mPopuWindow != null)
			if(!mPopuWindow.isShowing())
			{
				mPopuWindow.setHeight(200);
				mPopuWindow.setWidth(150);
				mPopuWindow.showAsDropDown(v,-100,10);
			}
	}
	 void CloseMenu()
	{
		if(mPopuWindow != null)
			if(mPopuWindow.isShowing())
			{
				mPopuWindow.dismiss();
				mPopuWindow.update(0, 0, -1, -1);
			}
	}
	public void onDestroy() {
		if(mPopuWindow != null)
		{
			mPopuWindow.dismiss();
			mPopuWindow = null;
		}
		
	}
	 /**
	  * Called once from each constructor: inflates the layout into this view, binds the four lists
	  * and registers the click handlers that move between levels. The layout ids are bound in
	  * reverse order, so listView4 is the heading list and listView1 is the title list.
	  */
	 void setView() {
			 mPopuWindow = new NetBookMenuWindow(m_context,"","");
				
			LayoutInflater mInflate = LayoutInflater.from(m_context);
			// Reuses the activity's dialog, so it must already exist when this view is
			// constructed.
			mMenuDialog = m_context.mMenuDialog;
			mInflate.inflate(R.layout.netbookview,this);
			mListView1 = (ListView)findViewById(R.id.listView4);
			mListView2 = (ListView)findViewById(R.id.listView3);
			mListView3= (ListView)findViewById(R.id.listView2);
			mListView4= (ListView)findViewById(R.id.listView1);

			
			mAdapterForHead = new AdapterForHead();
			mListView1.setAdapter(mAdapterForHead);
			mAdapterForProvince = new AdapterForProvince();
			mAdapterForCity = new AdapterForCity();
			mAdapterForTitle = new AdapterForTitle();
			mListView1.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// Example: tapping the fourth heading gives mnIndex 4, which skips provinces
					// and queries cities with that heading's text as the province.
					mnIndex = pos+1;
					if(mnIndex == 1 || mnIndex ==3)
					{
						mListView2.setVisibility(VISIBLE);
						mProvinces = RtspData.Instance().getProvincs(m_context,""+mnIndex);
						mListView2.setAdapter(mAdapterForProvince);
						mAdapterForProvince.notifyDataSetChanged();
						mListView2.invalidate();
						
					}
					else if(mnIndex == 1)
					{
						mListView2.setVisibility(VISIBLE);
						mProvinces = RtspData.Instance().getProvincs(m_context,"1");
						mListView2.setAdapter(mAdapterForProvince);
						mAdapterForProvince.notifyDataSetChanged();
						mListView2.invalidate();
					}
					else
					{
						mCurProvince = mstrHeads[pos];
						mCitys = RtspData.Instance().getCityOfProvinc(m_context,mCurProvince,true,""+mnIndex);				
						mListView3.setAdapter(mAdapterForCity);
						mListView3.setVisibility(VISIBLE);
					}
					mListView1.setVisibility(INVISIBLE);
				}});
			// Lower levels start hidden, so only the heading list shows.
			mListView2.setVisibility(View.INVISIBLE);
			mListView3.setVisibility(View.INVISIBLE);
			mListView4.setVisibility(View.INVISIBLE);
			mListView2.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						mListView3.setVisibility(View.VISIBLE);
						mCitys = RtspData.Instance().getCityOfProvinc(m_context,mProvinces.get(pos),true,""+mnIndex);
						mCurProvince = mProvinces.get(pos);
						mListView3.setAdapter(mAdapterForCity);
						mListView2.setVisibility(View.GONE);
					}		
				}); 	 
			mListView3.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					mListView4.setVisibility(View.VISIBLE);
					mCurCity =  mCitys.get(pos);
					// Reloading the titles also sets mCurBaseInfo, which decides below whether a
					// remote load is started.
					getTitleInfo();
					mListView4.setAdapter(mAdapterForTitle);
					
					// With at most one stored title, the list is loaded by LoadCityThread using
					// the "#" entry's title and URL.
					if(mTitleInfos == null|| mTitleInfos.size()<=1)
					{
						
						if(mCurBaseInfo != null)
						{
							m_context.ShowProgressDlg("正在加载","正在加载书目",14,20000);
							new LoadCityThread(mCurProvince,mCurCity,mCurBaseInfo.mStrTitle,mCurBaseInfo.mStrUrl,m_context.mOnFinish).start();
						}
					}
					mListView3.setVisibility(View.GONE);
				}		
			}); 	 
			
			mListView4.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					if(mTitleInfos != null && mTitleInfos.size()>pos)
					{
						TitleInfo info2 = mTitleInfos.get(pos);
						if(m_context != null)
						{
							// Plays the tapped title with the same flags as menu action 5.
							m_context.PlayData(info2, true,false);
						}
					}
				}		
			}); 	 
			mListView4.setLongClickable(true);
			mListView4.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int pos, long id) {
					
					// A row backed by a title opens the MenuDialog 50 pixels from the left; any
					// other position toggles the popup instead.
					if(mTitleInfos != null && mTitleInfos.size()>pos)
					{
						TogleMenu(view,50,0,mTitleInfos.get(pos));
					}
					else
					{
						
						if(!mPopuWindow.isShowing())
							ShowMenu(view);
						else
							CloseMenu();
					}
					// Returning true consumes the long press, so no normal item click follows it.
					return true;
				}});
		}	    
	/**
	 * Reloads the titles, and reattaches the title adapter so the list rebuilds, but the adapter
	 * is set only once both a province and a city have been chosen.
	 */
	public void doReflash()
	{
		utility.Log("", "doReflash");
		getTitleInfo();
		if(mCurProvince != null && mCurCity != null)
			mListView4.setAdapter(mAdapterForTitle);
	}
	/**
	 * Loads the current city's titles for category mnIndex. Titles starting with "#" are not
	 * listed; the last one seen becomes mCurBaseInfo, which is null when a city has none.
	 * When exactly two titles remain, they are taken as the first and last items of a numbered
	 * series, and the whole range between them is generated.
	 */
	public void getTitleInfo()
	{
		List<TitleInfo>  cityInfos = RtspData.Instance().getTitleInfoOfCity(m_context,mCurProvince,mCurCity,mnIndex+"");
		ArrayList<TitleInfo> audios = new ArrayList<TitleInfo>();
		mCurBaseInfo = null;
		for(int i= 0;i< cityInfos.size();i++)
		{
			TitleInfo tempinfo = cityInfos.get(i);
			if(tempinfo.mStrTitle.indexOf("#")==0)
				mCurBaseInfo = tempinfo;
			else
				audios.add(tempinfo);
		}
		
	
		String strTitleHead;
		if(audios.size() == 2)
		{
			// check lastNumber
			mTitleInfos = new ArrayList<TitleInfo>();
			TitleInfo tinfo = audios.get(0);
			getLastNumber(tinfo.mStrTitle);
				
			
			
			// check url
			
			TitleInfo tinfo2 = audios.get(1);
			 getLastNumber(tinfo2.mStrTitle);
			 // On the two titles, SpitNumber leaves the text before the differing number in
			 // mstrHead; "Ep 1" and "Ep 120" give "Ep ".
			 SpitNumber(tinfo.mStrTitle,tinfo2.mStrTitle);
			 
			 strTitleHead = mstrHead;
			 
			 // From here on, mstrBegin and mstrEnd hold the numbers taken from the URLs. The URLs
			 // therefore decide the range and the numbers; only strTitleHead comes from the titles.
			 SpitNumber(tinfo.mStrUrl,tinfo2.mStrUrl);
			 // Example: URLs a/ep001.mp3 and a/ep120.mp3 give head "a/ep", trail ".mp3", begin
			 // "001" and end "120".
			 String strUrlHead = mstrHead;
			 String strUrlTrail = mstrTrail;
			  if(mstrBegin.equals(" ") ||mstrBegin.length()<1)
			  {
				  mstrBegin =" ";
				  mTitleInfos= audios;
				  return ;
			  }
				  
			 
			
			int nBeginpos ;
			int nEndpos;
			// A non-numeric begin or end, including an empty end, throws NumberFormatException,
			// and the stored titles are then listed as they are.
			try{
			 nBeginpos = Integer.parseInt(mstrBegin);
			 nEndpos = Integer.parseInt(mstrEnd);
			}catch(Exception e)
			{
				mTitleInfos=audios;
				return ;
			}
			// A leading zero on a multi-digit begin marks the URL numbers as fixed width, padded
			// to the width of mstrBegin.
			boolean bNeedAddZero = false;
			if(mstrBegin.length()>1 &&mstrBegin.charAt(0)=='0'  )
				bNeedAddZero = true;
				
			// Builds one item per number from begin to end inclusive, so an end below begin leaves
			// the list empty. With the example above, i = 7 gives title "Ep 7" and URL
			// a/ep007.mp3.
			for(int i= nBeginpos;i<=nEndpos;i++)
			{
					// tinfo is the first stored entry itself, so it is rewritten on every step and
					// ends up holding the last generated values; each added item is its Clone()
					// taken at that step.
					tinfo.mStrTitle = strTitleHead+i;
					if(!bNeedAddZero)
					tinfo.mStrUrl = strUrlHead+i+strUrlTrail;
					else
					{
						String strTempi = i +"";
						tinfo.mStrUrl =  strUrlHead;
						// Pads with zeros up to mstrBegin's width; a number already as wide or
						// wider gets no padding, so 1000 with begin "001" stays 1000.
						if(strTempi.length() < mstrBegin.length())
						for(int k=0;k<mstrBegin.length()-strTempi.length();k++)
							tinfo.mStrUrl +="0";
						tinfo.mStrUrl +=i+strUrlTrail;
						utility.Log("" , "getTitleInfo "+tinfo.mStrUrl);
					}
					
					mTitleInfos.add(tinfo.Clone());
				}
			}
			
		else	
		mTitleInfos = audios;
	}
	
	/**
	 * Prefers the stored download record matching the found item's province, city and title. An
	 * item not in the download table gets a local file name if its local URL is missing or shorter
	 * than four characters, and its favorite, progress, play-time and level fields are zeroed.
	 */
	public TitleInfo getNextTitleInfo(TitleInfo Srcinfo,boolean bIsFoundNext)  //just use for play,so select from download table first;
	{
		TitleInfo tempinfo = _getNextTitleInfo(Srcinfo,bIsFoundNext);
		if(tempinfo == null)
			return null;
		TitleInfo info = DownloadData.Instance().getTitleInfo(m_context, tempinfo.mStrProvince, tempinfo.mStrCity, tempinfo.mStrTitle);
		if(info == null)// not in download list
		{
			if(tempinfo.mStrLocalUrl == null || tempinfo.mStrLocalUrl.length()<4 )
				DownloadData.Instance().initFileName(m_context,tempinfo);
			tempinfo.mnFavLevel = 0;tempinfo.mnFinishSize =0;tempinfo.mbIsDownLoadDB =false;tempinfo.mnLastAudioTime =0;tempinfo.mnLastPlayTime =0;tempinfo.mnLevel =0;
			return tempinfo;
		}
		if(info.mStrLocalUrl == null || info.mStrLocalUrl.length()<4 )
			DownloadData.Instance().initFileName(m_context, info);
		return info;// in download list 
	}
	/**
	 * Finds the neighbour of Srcinfo in the numbered series spanned by the two stored titles,
	 * building titles and URLs the same way getTitleInfo does but on a clone of the first entry.
	 * Returns null when the series cannot be parsed, when Srcinfo's title is not in it, or when
	 * the step would leave the range.
	 */
	TitleInfo _getNextinfo2(TitleInfo Srcinfo,ArrayList<TitleInfo>  audios,boolean bIsFoundNext)
	{
		TitleInfo info = null;
		if(audios.size()!= 2)
			return info;
		TitleInfo tinfo = audios.get(0).Clone();
		getLastNumber(tinfo.mStrTitle);
			
		// check url
		TitleInfo tinfo2 = audios.get(1);
		getLastNumber(tinfo2.mStrTitle);
		SpitNumber(tinfo.mStrTitle,tinfo2.mStrTitle);
		String strTitleHead = mstrHead;
		 SpitNumber(tinfo.mStrUrl,tinfo2.mStrUrl);
		 String strUrlHead = mstrHead;
		 String strUrlTrail = mstrTrail;
		 if(mstrBegin == null || mstrBegin.equals(" ") ||mstrBegin.length()<1|| mstrEnd==null || mstrEnd.equals(" ") || mstrEnd.length()<1)
			 return null;
		 		 
			int nBeginpos ;
			int nEndpos;
			try{
			 nBeginpos = Integer.parseInt(mstrBegin);
			 nEndpos = Integer.parseInt(mstrEnd);
			}catch(Exception e)
			{
				return null;
			}
			
			boolean bNeedAddZero = false;
			if(mstrBegin.length()>1 &&mstrBegin.charAt(0)=='0' )//unnormal ,need addzero
				bNeedAddZero = true;

		for(int i= nBeginpos;i<=nEndpos;i++)	
		{
			tinfo.mStrTitle = strTitleHead+i;
			// Matches by suffix, so Srcinfo's title only has to equal the end of the generated
			// one; "Ep 7" matches at i = 7.
			if(!tinfo.mStrTitle.endsWith(Srcinfo.mStrTitle))
				continue;
			// Stepping back from the first number, or forward from the last, has no neighbour.
			if(i == nBeginpos && !bIsFoundNext)
				return null;
			if(i == nEndpos && bIsFoundNext)
				return null;
			// Example: range 1..120, source "Ep 7" and bIsFoundNext true give i = 8, title "Ep 8"
			// and URL a/ep008.mp3.
			if(bIsFoundNext)
				i++;
			else
				i--;
			tinfo.mStrTitle = strTitleHead+i;
			 
			if(!bNeedAddZero)
				tinfo.mStrUrl = strUrlHead+i+strUrlTrail;
			else
			{
				String strTempi = i+"";
				tinfo.mStrUrl =  strUrlHead;
				if(strTempi.length() < mstrBegin.length())
					for(int k=0;k<mstrBegin.length()-strTempi.length();k++)
						tinfo.mStrUrl +="0";
				tinfo.mStrUrl +=i+strUrlTrail;
				utility.Log("" , "getTitleInfo "+tinfo.mStrUrl);
				return tinfo.Clone();
			}
			 
			
			return tinfo.Clone();	
		}
		return null;		
	}
	/**
	 * Queries Srcinfo's province and city, passing null where getTitleInfo passes the category,
	 * and drops "#" entries. Two remaining entries are first treated as a numbered series; if that
	 * gives null, the plain list is searched for an exact title match.
	 */
	public TitleInfo _getNextTitleInfo(TitleInfo Srcinfo,boolean bIsFoundNext)
	{
		TitleInfo info=null;
		List<TitleInfo> cityInfos = RtspData.Instance().getTitleInfoOfCity(m_context,Srcinfo.mStrProvince,Srcinfo.mStrCity,null);
		ArrayList<TitleInfo>  audios = new ArrayList<TitleInfo>();
		
		for(int i =0;i< cityInfos.size();i++)
		{
			TitleInfo tempinfo = cityInfos.get(i);
			if(tempinfo.mStrTitle.indexOf("#")!= 0)
				audios.add(tempinfo);
		}		
		if(audios .size() == 2)
		{
			info = _getNextinfo2(Srcinfo,audios,bIsFoundNext);
			if(info != null)
				return info;
		}
		
		// The list fallback returns the following entry, or the one before when bIsFoundNext is
		// false, and null past either end.
		for(int i =0;i< audios.size();i++)
		{
			TitleInfo tempinfo = audios.get(i);	
			if(tempinfo.mStrTitle.equals(Srcinfo.mStrTitle))
			{
				if(!bIsFoundNext)
				{
					if(i > 0)
						info = audios.get(i-1);
					break;
				}
				if( (i+1) < audios.size())
				{
					info = audios.get(i+1);
					break;
				}
				else
				{						
					break;
				}
			}
		}
		return info;		
	}
	/**
	 * Splits firstStr around the number at the point where it first differs from secondStr: the
	 * text before the number goes to mstrHead, the text after it to mstrTrail, the number to
	 * mstrBegin, and secondStr's number at that place to mstrEnd. Returns mstrBegin; all four
	 * fields are cleared first, so no value from an earlier call survives.
	 */
	String SpitNumber(String firstStr,String secondStr)
	{
		mstrHead = "";
		mstrTrail= "";
		mstrBegin= "";
		mstrEnd= "";
      		
		// get lastposition;
		int nbegin;
		int ndPos =0,nEnd;
		// ndPos becomes the first differing index, or the last compared index when one string is a
		// prefix of the other; firstStr must be non-empty because charAt(ndPos) is read next.
		for( int i =0;i<firstStr.length() &&i<secondStr.length();i++)
		{
			if(firstStr.charAt(i) != secondStr.charAt(i))
			{
				ndPos = i;
				break;
			}
			ndPos = i;
		}
		
		// When the differing character is not a digit, the position moves to a digit just before
		// it (the 9 in "x9a" vs "x9b") or else just after it.
		if(!IsNumber(firstStr.charAt(ndPos),false)&& ndPos>0 && IsNumber(firstStr.charAt(ndPos-1),false) )
			ndPos --;
		else if(!IsNumber(firstStr.charAt(ndPos),false)&& ndPos+1<firstStr.length() && IsNumber(firstStr.charAt(ndPos+1),false) )
				ndPos ++;
		nEnd = ndPos;
		for(int i =ndPos ;i<firstStr.length();i++)
		{
			if(IsNumber(firstStr.charAt(i),false))
			nEnd = i;
			else
				break;
		}
		nbegin= ndPos;
		// Extends the run backwards to its first index; the loop stops before index 0, so the
		// first character is never taken into the number.
		for(int i= ndPos;i>0;i--)
		{if(IsNumber(firstStr.charAt(i),false))
			nbegin= i;
			else
				break;
	
		}
		
		mstrHead = firstStr.substring(0, nbegin);
		mstrTrail = firstStr.substring(nEnd+1);
			
		if(nbegin > nEnd)
		{
			 utility.Log("" , "SpitNumber nbegin"+ nbegin+"nEnd:"+nEnd);
			return "";
		}
		// When the character at ndPos is not a digit, this is that single character, which later
		// fails Integer.parseInt and makes the callers fall back.
		mstrBegin= firstStr.substring(nbegin,nEnd+1);
		nEnd = ndPos;
		// Repeats the same scans on secondStr from the same ndPos; mstrEnd stays empty if the
		// indices fall outside secondStr.
		for(int i =ndPos ;i<secondStr.length();i++)
		{
			if(IsNumber(secondStr.charAt(i),false))
			nEnd = i;
			else
				break;
		}
		nbegin= ndPos;
		for(int i= ndPos;i>0 && i<secondStr.length();i--)
		{if(IsNumber(secondStr.charAt(i),false))
			nbegin= i;
			else
				break;
	
		}
		if(nbegin <= nEnd && nEnd < secondStr.length())
			mstrEnd= secondStr.substring(nbegin,nEnd+1);
		utility.Log("" , "SpitNumber "+ mstrHead+"\r\n SpitNumber nmstrBegin:"+mstrBegin+"  "+mstrTrail+" strEnd:"+mstrEnd);
		return mstrBegin;
	}
	/**
	 * True for '0' to '9'; with nozero true, '0' is excluded. Every call in this class passes
	 * false.
	 */
	boolean  IsNumber(char c,Boolean nozero)
	{
		if(!nozero )
		 	return ((c>'9') || (c<'0'))?false:true;
		else
		 	return ((c>'9') || c<='0')?false:true;
	}
	/**
	 * Returns the run of digits at the end of strIn and leaves everything before it in mstrSplit:
	 * "Ep 12" gives "12" with mstrSplit "Ep ", and "a1b" gives "" with mstrSplit "a1b".
	 */
	String getLastNumber(String strIn)
	{
		String res="";
		mstrSplit = "";
		for(int i=0;i<strIn.length();i++)
			{char c = strIn.charAt(i);
			if(( c<='9')&&( c>='0'))
				res += c;
			else
			{
				mstrSplit += res;
				mstrSplit +=c;
				res =""; 
			}
			}
		return res;
	}
	/**
	 * Scratch results of SpitNumber and getLastNumber; getTitleInfo and _getNextinfo2 read them
	 * right after each call, so any later call overwrites them.
	 */
	String mstrHead;
	String mstrTrail;
	String mstrBegin;
	String mstrEnd;
	String mstrSplit;
	
	/**
	 * Category headings; position p maps to category number p + 1.
	 */
	String[] mstrHeads = new String[]{"有声小说", "相声", "书评", "百家讲坛", "儿童文学", "英语学习", "高质量睡眠"};
	 /**
	  * Inflates a fresh row for every position, shows the arrow image, and tints odd rows with
	  * 0x20808080, a gray at alpha 0x20, for a faint stripe.
	  */
	 class AdapterForHead extends BaseAdapter {

		public int getCount() {

			return mstrHeads.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflate = m_context.getLayoutInflater();
			View vv = mInflate.inflate(R.layout.listitem3, null);
			TextView tv = (TextView) vv.findViewById(R.id.TextView01);
			ImageView imageMore = (ImageView)vv.findViewById(R.id.ImageView02);
			
			{
				((View)imageMore.getParent()).setVisibility(View.VISIBLE);
				imageMore.setImageResource(R.drawable.next);
			}
			tv.setText(mstrHeads[position]);
			if((position&1)!=0)
				vv.setBackgroundColor(0x20808080);
			return vv;
		}
			
		 }
	 
	 /**
	  * Same row style as the headings, backed by mProvinces; a null list shows no rows.
	  */
	 class AdapterForProvince extends BaseAdapter {

			public int getCount() {

				return mProvinces == null?0:mProvinces.size();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater mInflate = m_context.getLayoutInflater();
				View vv = mInflate.inflate(R.layout.listitem3, null);
				TextView tv = (TextView) vv.findViewById(R.id.TextView01);
				ImageView imageMore = (ImageView)vv.findViewById(R.id.ImageView02);
				
				{
					((View)imageMore.getParent()).setVisibility(View.VISIBLE);
					imageMore.setImageResource(R.drawable.next);
				}
				tv.setText(mProvinces.get(position));
				if((position&1)!=0)
					vv.setBackgroundColor(0x20808080);
				return vv;
			}
				
	 }
	 
	 /**
	  * Queues the title as unfinished, taking the TitleInfo from the view's tag, or from its
	  * parent's tag when the view has none.
	  */
	 View.OnClickListener mOnDownLoadClick = new View.OnClickListener() {
		    public void onClick(View v) {
		    	TitleInfo info = (TitleInfo)v.getTag();
		    	
		    	if (info == null)
		    		info = (TitleInfo)((View)v.getParent()).getTag();
		    	info.mnIsFinish  = 0;
		    	Toast.makeText(m_context,(info.mStrTitle + "添加到下载列表"), Toast.LENGTH_SHORT).show();
				DownloadData.Instance().UpdateOrInsert(m_context, info,false);
		    }
		};
  /**
   * The image itself carries no tag in AdapterForTitle, so a click on it reaches the TitleInfo
   * through the parent's tag.
   */
  View.OnClickListener mOnMoreClick = new View.OnClickListener() {
		    public void onClick(View v) {
		    	TitleInfo info = (TitleInfo)v.getTag();
		    	
		    	if (info == null)
		    		info = (TitleInfo)((View)v.getParent()).getTag();
		    	TogleMenu( v, 50,0,info);
		    }
		};
	 /**
	  * Same row style as the headings, backed by mCitys; a null list shows no rows.
	  */
	 class AdapterForCity extends BaseAdapter {

			public int getCount() {

				return mCitys == null?0:mCitys.size();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater mInflate = m_context.getLayoutInflater();
				View vv = mInflate.inflate(R.layout.listitem3, null);
				TextView tv = (TextView) vv.findViewById(R.id.TextView01);
				ImageView imageMore = (ImageView)vv.findViewById(R.id.ImageView02);
				
				{
					((View)imageMore.getParent()).setVisibility(View.VISIBLE);
					imageMore.setImageResource(R.drawable.next);
				}
				tv.setText(mCitys.get(position));
				if((position&1)!=0)
					vv.setBackgroundColor(0x20808080);
				return vv;
	 }
	 }
	 
	 /**
	  * Title rows use listitem2: the image's container holds the row's TitleInfo as its tag, and
	  * both the container and the image open the menu through mOnMoreClick.
	  */
	 class AdapterForTitle extends BaseAdapter {

			public int getCount() {

				return mTitleInfos == null?0:mTitleInfos.size();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				TitleInfo info = mTitleInfos.get(position);
				LayoutInflater mInflate = m_context.getLayoutInflater();
				View vv = mInflate.inflate(R.layout.listitem2, null);
				TextView tv = (TextView) vv.findViewById(R.id.TextView01);
				ImageView imageMore = (ImageView)vv.findViewById(R.id.ImageView02);
			    ((View)imageMore.getParent()).setTag(info);
			      ((View)imageMore.getParent()).setOnClickListener(mOnMoreClick);
					imageMore.setOnClickListener(mOnMoreClick);
				tv.setText(info.mStrTitle);
				if((position&1)!=0)
					vv.setBackgroundColor(0x20808080);
				return vv;
			}
				
	 }
}
