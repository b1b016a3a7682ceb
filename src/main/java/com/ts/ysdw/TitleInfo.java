/*
 * A plain record passed between the catalogue, the download table, the player and the menus. The
 * string fields start as empty strings rather than null. mnIsFinish, mnAcceptRanges and
 * mnConnectError hold 0 or 1, as stored in the download table.
 */
package com.ts.ysdw;

/**
 * One title of the catalogue, a search result or a book chapter, with its download state.
 * mStrProvince is the group and mStrCity the book the title belongs to.
 */
public class TitleInfo implements Cloneable {
	public String mStrProvince = "";
	public String mStrCity = "";
	public String mStrTitle = "";
	public String mStrUrl = "";
	public String mStrLocalUrl = "";
	public String mStrName = "";
	public String mstrAuthor = "";
	public String mstrDes = "";
	public String mStrThumb = "";
	public int mbookID = 0;
	public int mnChapterID = 0;
	public int mnViewcount = 0;
	public int mnTotalSize = 0;
	public int mnFinishSize = 0;
	public int mnIsFinish = 0;
	public int mnFavLevel = 0;
	public int mnAcceptRanges = 0;
	public int mnConnectError = 0;
	public int mnLastAudioTime = 0;
	public int mnLastPlayTime = 0;
	public int mnLevel = 0;
	public boolean mbIsDownLoadDB = false;
	public boolean mbIsDownLoadPlay = false;

	public TitleInfo Clone()
	{
		try {
			// Object.clone copies the fields one by one; every field is a String or a primitive,
			// so the copy shares no mutable state. The catch never runs because the class
			// implements Cloneable.
			return (TitleInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
