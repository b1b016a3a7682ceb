/*
 * Builds the screen from the layout, starts the background downloader and serves as the hub the
 * views call back into. ShowProgressDlg arms a dialog with a timeout message. mOnFinish receives
 * LoadCityThread results, or that timeout, on the main thread. PlayData drives a single
 * MediaPlayer, created on first use, that moves on to the next title. The static s_bIsDestroy flag
 * makes late messages harmless after onDestroy.
 */
package com.ts.ysdw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.base.HttpDownloader;
import com.ui.MenuDialog;
import com.ui.MxSearchView;
import com.ui.netbookView;

import java.util.List;

/**
 * The one screen: the search panel above the catalogue lists. It owns the progress dialog,
 * the player and the downloader's start.
 */
public class mainActivity extends Activity {
	public static boolean s_bIsDestroy = false;
	public MenuDialog mMenuDialog = null;
	MxSearchView mSearchView = null;
	netbookView mNetbookView = null;
	ProgressDialog mProgressDialog = null;
	int mnTimeOutMsg = -1;
	MediaPlayer mMediaPlayer = null;
	TitleInfo mCurPlayInfo = null;
	boolean mbPlayOnPrepared = false;

	/**
	 * Message 0 brings a LoadCityThread's titles; the progress dialog's timeout message closes the
	 * dialog alone. Either closes the dialog.
	 */
	public Handler mOnFinish = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Messages queued by a worker thread may arrive after onDestroy; the flag drops them
			// before they touch released views.
			if (s_bIsDestroy)
				return;
			// The timeout id is whatever ShowProgressDlg received, so it must differ from 0;
			// otherwise a loaded title list would be taken for a timeout and never stored.
			if (msg.what == mnTimeOutMsg)
			{
				if (utility.sbIsShowTimeOut)
					Toast.makeText(mainActivity.this, "加载数据超时", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Cancelling the pending timeout keeps it from firing later and closing a dialog
				// shown after this one.
				removeMessages(mnTimeOutMsg);
				RtspData.Instance().AddTitleInfos(mainActivity.this, (List<TitleInfo>) msg.obj);
				mNetbookView.doReflash();
			}
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		s_bIsDestroy = false;
		// The views take the menu dialog while they are built.
		mMenuDialog = new MenuDialog(this);
		setContentView(R.layout.main);
		mSearchView = (MxSearchView) findViewById(R.id.search_view);
		mNetbookView = (netbookView) findViewById(R.id.netbook_view);
		HttpDownloader.Instance().start(this);
	}

	public void HindeSoftInput()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Shows one progress dialog, which message msg closes delay ms later.
	 */
	public void ShowProgressDlg(String title, String message, int msg, int delay)
	{
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		mnTimeOutMsg = msg;
		// The last two arguments make the dialog indeterminate and cancelable with Back.
		mProgressDialog = ProgressDialog.show(this, title, message, true, true);
		// Example: ShowProgressDlg(t, m, 5, 20000) closes the dialog after 20 s, unless a result
		// message arrives first and removes message 5.
		mOnFinish.sendEmptyMessageDelayed(msg, delay);
	}

	/**
	 * Plays the title's address, or its local file when bIsLocal is set; when it completes, the
	 * next title of its book plays. A source that can't be opened gives a toast.
	 */
	public void PlayData(TitleInfo info, boolean bPlay, boolean bIsLocal)
	{
		mCurPlayInfo = info;
		// These are kept in fields rather than captured, because the listeners are created once
		// and must act on whichever title was requested last.
		mbPlayOnPrepared = bPlay;
		try {
			if (mMediaPlayer == null)
			{
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// With bPlay false the source is prepared but not started.
						if (mbPlayOnPrepared)
							mp.start();
					}
				});
				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Toast.makeText(mainActivity.this, "无法播放:" + mCurPlayInfo.mStrTitle, Toast.LENGTH_SHORT).show();
						// Returning true marks the error as handled, so MediaPlayer does not go on
						// to call onCompletion and no next title starts.
						return true;
					}
				});
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The next title plays from its address, not its local file; a null next
						// ends the chain.
						TitleInfo next = mNetbookView.getNextTitleInfo(mCurPlayInfo, true);
						if (next != null)
							PlayData(next, true, false);
					}
				});
			}
			// reset returns the player to idle from any state, which setDataSource requires.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(bIsLocal ? info.mStrLocalUrl : info.mStrUrl);
			mMediaPlayer.prepareAsync();
			Toast.makeText(this, "正在播放:" + info.mStrTitle, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			utility.Log("", "PlayData " + e);
			Toast.makeText(this, "无法播放:" + info.mStrTitle, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed()
	{
		// The search panel gets the first chance; each back returns true when it consumed the
		// press.
		if (mSearchView.back() || mNetbookView.back())
			return;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// The flag is set first so that handler messages arriving during teardown are already
		// ignored.
		s_bIsDestroy = true;
		mNetbookView.onDestroy();
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}
}
