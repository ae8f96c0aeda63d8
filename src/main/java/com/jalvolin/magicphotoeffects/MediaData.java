/*
 * Turns a query of the external images URI into the list the grid shows. The cursor walks the rows
 * in DATE_ADDED descending order, each path becomes a one-entry map, and the cursor is closed
 * before the list is returned.
 */
package com.jalvolin.magicphotoeffects;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Lists the photos of the media store, which the media scanner fills.
 */
public class MediaData {
	private Context context;

	public MediaData(Context context) {
		this.context = context;
	}

	/**
	 * One item a photo, newest first, with its file path under "path".
	 */
	public LinkedList<HashMap<String, Object>> getImages() {
		LinkedList<HashMap<String, Object>> images = new LinkedList<HashMap<String, Object>>();
		Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		while (c.moveToNext()) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			// Column 0 is the only projected column, the DATA path.
			item.put("path", c.getString(0));
			images.add(item);
		}
		c.close();
		return images;
	}
}
