/*
 * Keeps the texts in a static map filled once when the class loads. get looks one up by its exact,
 * case-sensitive key and returns null for any key not put in the static block.
 */
package com.jalvolin.magicphotoeffects;

import java.util.HashMap;

/**
 * The English texts of the messages and dialog buttons that Main builds in code.
 */
public class Words {
	private static final HashMap<String, String> words = new HashMap<String, String>();

	static {
		words.put("saveandshare", "The image has to be saved before it is shared. Save and share it?");
		words.put("cancel", "Cancel");
		words.put("areyousuredelete", "Are you sure you want to delete");
		words.put("filewasdeleted", "The file was deleted");
		words.put("filecouldnotdeleted", "The file could not be deleted");
		words.put("share", "Share");
		words.put("imagesavedin", "Image saved in");
		words.put("imagenotsaved", "The image could not be saved in");
	}

	public static String get(String key) {
		return words.get(key);
	}
}
