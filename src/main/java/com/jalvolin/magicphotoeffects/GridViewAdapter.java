/*
 * Feeds the grid one square thumbnail for each map in the list. getView reuses the ImageView the
 * grid hands back for recycling, or builds a new one, and then decodes the map's "path" entry
 * through Main.getBitmap. The list is held by reference and setData only swaps it, so the grid
 * sees a new count only once it is told the data changed.
 */
package com.jalvolin.magicphotoeffects;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The grid's cells: one thumbnail for each photo of the list.
 */
public class GridViewAdapter extends BaseAdapter {
	private Main main;
	private LinkedList<HashMap<String, Object>> data;

	public GridViewAdapter(Main main, LinkedList<HashMap<String, Object>> data) {
		this.main = main;
		this.data = data;
	}

	public void setData(LinkedList<HashMap<String, Object>> data) {
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(main);
			// 100 dp in pixels, for example 200 px at density 2; the cast truncates any fraction.
			int size = (int) (100 * main.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new GridView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// A thumbnail decoded at about 100 px, not the whole photo.
		imageView.setImageBitmap(main.getBitmap(data.get(position).get("path").toString(), 100));
		return imageView;
	}
}
