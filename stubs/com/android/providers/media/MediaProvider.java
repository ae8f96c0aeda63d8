/*
 * Stand-in for Android's media store, the host's provider, which Robolectric does not have. Its
 * query answers the images URI with a row for each JPEG or PNG file under the external storage
 * directory, newest first, filling the path column when asked for it. The tests and the start
 * register it with Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
 * the manifest does not.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Other URIs give null, and selection and sortOrder are ignored here, while the platform
		// provider answers other media URIs and applies both.
		if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
			return null;
		}
		List<File> files = new ArrayList<File>();
		find(Environment.getExternalStorageDirectory(), files);
		Collections.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		MatrixCursor cursor = new MatrixCursor(projection);
		for (File file : files) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				if (projection[i].equals(MediaStore.Images.Media.DATA)) {
					row[i] = file.getPath();
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	private void find(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = child.getName().toLowerCase();
			if (child.isDirectory()) {
				find(child, files);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				files.add(child);
			}
		}
	}

	/**
	 * The media scanner's call for a scanned file. query reads the folders each time, so there is
	 * nothing to index.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		return new Bundle();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Insert and delete change nothing here, giving null and 0, unlike the platform provider,
	 * which adds and removes rows.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
