/*
 * Issues HEAD requests, following redirects by hand, and records the final answer's length and
 * range support in the given HeadInfo while returning the address reached.
 */
package com.base;

import com.ts.ysdw.utility;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * What HEAD requests tell of an address: its length (0 or less when unknown) and whether the
 * server accepts byte ranges.
 */
public class HeadInfo {
	public int mLeght = 0;
	public boolean mIsAcceptRanges = false;

	/**
	 * Follows redirects and returns the address finally reached, or null when nothing answers.
	 */
	public String getRealUrl(String url, HeadInfo hinfo)
	{
		try {
			// Ten hops at most; a chain still redirecting after the tenth falls out of the loop
			// and yields null.
			for (int i = 0; i < 10; i++)
			{
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("HEAD");
				conn.setInstanceFollowRedirects(false);
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				int nCode = conn.getResponseCode();
				String strLocation = conn.getHeaderField("Location");
				// A 3xx reply without a Location header is taken as the final answer, like any
				// other code.
				if (nCode >= 300 && nCode < 400 && strLocation != null)
				{
					// Location may be relative, so it is resolved against the address that
					// answered; a path such as /b/c.mp3 keeps that address's scheme and host.
					url = new URL(new URL(url), strLocation).toString();
					conn.disconnect();
					continue;
				}
				// getContentLength gives -1 when the header is absent or too large for an int.
				hinfo.mLeght = conn.getContentLength();
				hinfo.mIsAcceptRanges = "bytes".equals(conn.getHeaderField("Accept-Ranges"));
				conn.disconnect();
				return url;
			}
		} catch (Exception e) {
			utility.Log("", "getRealUrl " + e);
		}
		return null;
	}
}
