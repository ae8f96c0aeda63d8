/*
 * Static helpers around saved images. getFreeFilename finds a name that getFolder's folder does
 * not hold yet, creating the folder on the way, and getMimeType maps a file's extension to its
 * type.
 */
package com.jalvolin.magicphotoeffects;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

public class Utils {

	/**
	 * The folder with that name in MagicPhotoEffects on the external storage, made when missing.
	 */
	public static File getFolder(String name) {
		File folder = new File(new File(Environment.getExternalStorageDirectory(), "MagicPhotoEffects"), name);
		folder.mkdirs();
		return folder;
	}

	/**
	 * The given name when the folder has no such file, else the name with the first free number
	 * before its extension: image.jpg, image_1.jpg, image_2.jpg, ...
	 */
	public static String getFreeFilename(String filename, String folder) {
		File dir = getFolder(folder);
		// Only the last dot splits, so a.b.jpg keeps the base a.b; with no dot the number goes at
		// the end, and image gives image_1.
		int dot = filename.lastIndexOf('.');
		String base = (dot == -1) ? filename : filename.substring(0, dot);
		String ext = (dot == -1) ? "" : filename.substring(dot);
		String free = filename;
		for (int i = 1; new File(dir, free).exists(); i++) {
			free = base + "_" + i + ext;
		}
		return free;
	}

	public static String getFilename(String path) {
		return new File(path).getName();
	}

	public static String getMimeType(File file) {
		String name = file.getName();
		// With no dot, lastIndexOf gives -1, so the whole name becomes the extension; lowercasing
		// lets JPG match.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}
}
