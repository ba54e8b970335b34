package com.brarezo.medbeep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Shows the pictures of list rows, decoding each file off the UI thread.
 */
public class ImageLoader {

	public ImageLoader(Context context) {
	}

	/**
	 * A missing or undecodable file leaves the view as its layout draws it.
	 */
	public void DisplayImage(final String path, final ImageView imageView) {
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				return BitmapFactory.decodeFile(path);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					imageView.setImageBitmap(result);
				}
			}
		}.execute();
	}
}
