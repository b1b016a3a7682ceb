/*
 * Writes debug log lines under a tag made of ysdw followed by the given tag.
 */
package com.ts.ysdw;

public class utility {
	public static boolean sbIsShowTimeOut = false;

	public static void Log(String tag, String msg)
	{
		android.util.Log.d("ysdw" + tag, msg);
	}
}
