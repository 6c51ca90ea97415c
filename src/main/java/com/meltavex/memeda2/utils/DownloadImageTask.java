/*
 * Downloads one image off the UI thread and passes it to a listener: doInBackground fetches only
 * params[0] through HttpManager into a field, and onPostExecute hands that bitmap over on the UI
 * thread.
 */
package com.meltavex.memeda2.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class DownloadImageTask extends AsyncTask<String, Object, Object> {
	public static interface DownloadListener {
		public void onDownloadOver(Bitmap bitmap);
	}
	
	private Bitmap mDownloadImage = null;
	private DownloadListener mListener = null;
	
	public DownloadImageTask(DownloadListener listener) {
		mListener = listener;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		mDownloadImage = HttpManager.downLoadImage(params[0]);
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		mListener.onDownloadOver(mDownloadImage);
	}

}
