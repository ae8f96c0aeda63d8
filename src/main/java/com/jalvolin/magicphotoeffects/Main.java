/*
 * Shows the device's images in a grid loaded through MediaData, and on a tap switches to an
 * editing view with a 400-pixel copy of the image and a row of effect buttons. Each button runs an
 * ImageEffects filter on a background task; the result can be saved as a JPEG, shared, or dropped
 * with Undo. The decoded bitmaps, the flags original, saved and processing, and pathcurrent
 * together decide which buttons are enabled and which file Delete and Share act on. At start-up,
 * policy() reads a SQLite config row and keeps a non-cancelable consent dialog up until it is
 * accepted; ads load only after that. A media scanner connection reloads the grid whenever a saved
 * file has been indexed.
 */
package com.jalvolin.magicphotoeffects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;

public class Main extends Activity {
	/**
	 * status holds GRID or IMAGE and decides what the back key does; EFFECT_NONE marks that no
	 * effect has been requested.
	 */
	private final int EFFECT_NONE = -1, GRID = 0, IMAGE = 1;
	/**
	 * These codes are shared by PictureEffects and ThumbEffects: the same value picks both the
	 * filter to run and the button whose preview it paints.
	 */
	private final int EFFECT_COLOR_FILTER = 10, EFFECT_INVERT = 11, EFFECT_HIGHLIGHT = 12, EFFECT_GREY_SCALE = 13,
			EFFECT_EMBOSS = 14, EFFECT_SATURATION_FILTER = 15, EFFECT_ENGRAVE = 16, EFFECT_SNOW = 17, EFFECT_CONTRAST = 18,
			EFFECT_NOISE = 19, EFFECT_REFLECTATION = 20, EFFECT_BRIGHTNESS = 21, EFFECT_SEPIA_BROWN = 22,
			EFFECT_SEPIA_GREEN = 23, EFFECT_SEPIA_BLUE = 24, EFFECT_HUE = 25, EFFECT_FLIP_HORIZONTAL = 26;
	/**
	 * effect records the last code passed to PictureEffects; value is read only in the brightness
	 * branch.
	 */
	private int status, effect, value;
	private LinearLayout linearTitle, linearEffects, linearGrid, linearLoading;
	private RelativeLayout relativeImage;
	private ImageView imageView;
	private GridView gridView;
	private GridViewAdapter gridViewAdapter;
	/**
	 * Each map comes from MediaData and must carry a "path" entry; a map's index matches its grid
	 * position, which is how a tap finds its file.
	 */
	private LinkedList<HashMap<String, Object>> data;
	private MediaData mediaData;
	private Button btnSave, btnShare, btnDelete, btnUndo, btnColorFilter, btnInvert, btnGreyScale, btnEmboss, btnEngrave,
			btnSaturationFilter, btnSepiaBrown, btnSepiaGreen, btnSepiaBlue, btnSnow, btnContrast, btnNoise, btnReflectation,
			btnHue, btnFlipHorizontal;
	/**
	 * bitmapCurrent is the opened image decoded to about 400 pixels, bitmapThumb the same file at
	 * about 60 pixels for button previews, and bitmapEffect the latest filter result, which is
	 * what Save and Share write.
	 */
	private Bitmap bitmapCurrent = null, bitmapThumb = null, bitmapEffect = null;
	private HashMap<String, Object> itemSelected;
	/**
	 * Replaced in onCreate by a connection that has a completion callback; this first instance is
	 * never connected.
	 */
	private MediaScannerConnection msc = new MediaScannerConnection(this, null);
	/**
	 * Blocks new effect tasks while true; both saveImage and PictureEffects set and clear it.
	 */
	private boolean processing = false;
	/**
	 * The file Delete removes and Share sends when the display is already saved; openImage sets it
	 * to the opened file and saveImage to the newly written one.
	 */
	private String pathcurrent = "";
	/**
	 * original is true while the unfiltered image is on screen, and Undo uses it to choose between
	 * restoring and leaving; saved is true when the display matches a file on disk; policy mirrors
	 * the consent value stored in the database.
	 */
	private boolean original = false, saved = false, policy = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		msc = new MediaScannerConnection(this, new MediaScannerConnectionClient() {
			public void onScanCompleted(String path, Uri uri) {
				Log.d(getClass().getSimpleName(), "------- Scanned");
				// The scanner calls back on its own thread, and the grid may only be touched on
				// the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						updateGridView(true);
					}
				});
			}

			public void onMediaScannerConnected() {
				Log.d(getClass().getSimpleName(), "------- Connected");
			}
		});

		// connect is asynchronous, and saveImage's scanFile call relies on this connection having
		// been opened here first.
		msc.connect();

		effect = EFFECT_NONE;

		// Views
		linearTitle = (LinearLayout) findViewById(R.id.linearTitle);
		relativeImage = (RelativeLayout) findViewById(R.id.relativeImage);
		linearEffects = (LinearLayout) findViewById(R.id.linearEffects);
		linearGrid = (LinearLayout) findViewById(R.id.linearGrid);
		linearLoading = (LinearLayout) findViewById(R.id.linearLoading);
		// The activity always starts in grid mode with the editing and loading panels hidden.
		relativeImage.setVisibility(View.GONE);
		linearEffects.setVisibility(View.GONE);
		linearGrid.setVisibility(View.VISIBLE);
		linearLoading.setVisibility(View.GONE);
		imageView = (ImageView) findViewById(R.id.imageView);
		gridView = (GridView) findViewById(R.id.gridView);

		status = GRID;

		mediaData = new MediaData(Main.this);

		// Loaded once here and again by every updateGridView call, so the click listener always
		// indexes the newest list.
		data = mediaData.getImages();

		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// Switching status first makes the back key return to the grid instead of
				// finishing.
				status = IMAGE;
				itemSelected = data.get(position);
				openImage(itemSelected.get("path").toString());

				// A separate 60-pixel decode keeps the fifteen preview filters cheap; it is null
				// when the file cannot be decoded.
				bitmapThumb = getBitmap(itemSelected.get("path").toString(), 60);

				// One task per effect button, each code matching a branch in ThumbEffects;
				// brightness has no button and so gets no preview.
				new ThumbEffects().execute(EFFECT_INVERT);
				new ThumbEffects().execute(EFFECT_GREY_SCALE);
				new ThumbEffects().execute(EFFECT_COLOR_FILTER);
				new ThumbEffects().execute(EFFECT_SATURATION_FILTER);
				new ThumbEffects().execute(EFFECT_SEPIA_BROWN);
				new ThumbEffects().execute(EFFECT_SEPIA_GREEN);
				new ThumbEffects().execute(EFFECT_SEPIA_BLUE);
				new ThumbEffects().execute(EFFECT_SNOW);
				new ThumbEffects().execute(EFFECT_REFLECTATION);
				new ThumbEffects().execute(EFFECT_HUE);
				new ThumbEffects().execute(EFFECT_ENGRAVE);
				new ThumbEffects().execute(EFFECT_FLIP_HORIZONTAL);
				new ThumbEffects().execute(EFFECT_CONTRAST);
				new ThumbEffects().execute(EFFECT_NOISE);
				new ThumbEffects().execute(EFFECT_EMBOSS);
			}
		});

		gridViewAdapter = new GridViewAdapter(this, data);
		gridView.setAdapter(gridViewAdapter);

		// Save
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each save writes a new file in the Images folder under a name from Utils based
				// on image.jpg, so the opened file is never overwritten.
				File newimage = new File(Utils.getFolder("Images"), Utils.getFreeFilename("image.jpg", "Images"));
				saveImage(bitmapEffect, newimage.getPath());

			}
		});

		// Share
		btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// When the display is already on disk the existing file is shared; otherwise the
				// user is asked to save first.
				if (saved) {
					share(pathcurrent);
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
					alert.setMessage(Words.get("saveandshare"));
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							File newimage = new File(Utils.getFolder("Images"), Utils.getFreeFilename("image.jpg", "Images"));
							// Sharing follows only a successful write, so a failed save never
							// sends a missing file.
							if (saveImage(bitmapEffect, newimage.getPath())) {
								share(newimage.getPath());
							}
						}
					});
					alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					alert.show();
				}
			}
		});

		// Delete
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);

				// pathcurrent names the opened file, or the latest saved copy once a save has
				// succeeded.
				alert.setMessage(Words.get("areyousuredelete") + " " + Utils.getFilename(pathcurrent) + "?");

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// On success the grid is rebuilt before it is shown, so the removed file
						// does not linger as a tile.
						if (delete(new File(pathcurrent))) {
							updateGridView(true);
							Toast.makeText(Main.this, Words.get("filewasdeleted"), Toast.LENGTH_SHORT).show();
							showGrid();
						} else {
							Toast.makeText(Main.this, Words.get("filecouldnotdeleted"), Toast.LENGTH_SHORT).show();
						}
					}
				});
				alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alert.show();
			}
		});

		// Undo
		btnUndo = (Button) findViewById(R.id.btnUndo);
		btnUndo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A second Undo on the unmodified image leaves for the grid; the first one puts
				// the decoded original back and restores the button states set by openImage.
				if (original) {
					showGrid();
				} else {
					imageView.setImageBitmap(bitmapCurrent);
					original = true;
					saved = true;
					btnDelete.setEnabled(true);
					btnDelete.setBackgroundResource(R.drawable.btn_delete_on);
					btnSave.setEnabled(false);
					btnSave.setBackgroundResource(R.drawable.btn_save_off);
				}
			}
		});

		// Every effect button below follows this pattern: it runs only when an image decoded and
		// nothing is processing, and the filter always starts from bitmapCurrent, so effects
		// replace each other rather than stack.
		btnColorFilter = (Button) findViewById(R.id.btnColorFilter);
		btnColorFilter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false) {
						new PictureEffects().execute(EFFECT_COLOR_FILTER);
					}
				}
			}
		});

		btnInvert = (Button) findViewById(R.id.btnInvert);
		btnInvert.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_INVERT);
				}
			}
		});

		btnEngrave = (Button) findViewById(R.id.btnEngrave);
		btnEngrave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_ENGRAVE);
				}
			}
		});

		btnGreyScale = (Button) findViewById(R.id.btnGreyScale);
		btnGreyScale.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_GREY_SCALE);
				}
			}
		});

		btnEmboss = (Button) findViewById(R.id.btnEmboss);
		btnEmboss.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_EMBOSS);
				}
			}
		});

		btnSaturationFilter = (Button) findViewById(R.id.btnSaturationFilter);
		btnSaturationFilter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_SATURATION_FILTER);
				}
			}
		});

		btnSepiaBrown = (Button) findViewById(R.id.btnSepiaBrown);
		btnSepiaBrown.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_SEPIA_BROWN);
				}
			}
		});

		btnSepiaGreen = (Button) findViewById(R.id.btnSepiaGreen);
		btnSepiaGreen.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_SEPIA_GREEN);
				}
			}
		});

		btnSepiaBlue = (Button) findViewById(R.id.btnSepiaBlue);
		btnSepiaBlue.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_SEPIA_BLUE);
				}
			}
		});

		btnContrast = (Button) findViewById(R.id.btnContrast);
		btnContrast.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_CONTRAST);
				}
			}
		});

		btnNoise = (Button) findViewById(R.id.btnNoise);
		btnNoise.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_NOISE);
				}
			}
		});

		btnReflectation = (Button) findViewById(R.id.btnReflectation);
		btnReflectation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_REFLECTATION);
				}
			}
		});

		btnSnow = (Button) findViewById(R.id.btnSnow);
		btnSnow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_SNOW);
				}
			}
		});

		btnHue = (Button) findViewById(R.id.btnHue);
		btnHue.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_HUE);
				}
			}
		});

		btnFlipHorizontal = (Button) findViewById(R.id.btnFlipHorizontal);
		btnFlipHorizontal.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (bitmapCurrent != null) {
					if (processing == false)
						new PictureEffects().execute(EFFECT_FLIP_HORIZONTAL);
				}
			}
		});

		// Runs last, after all views and listeners are wired, because it may load the ad view or
		// finish the activity.
		policy();

	}

	/**
	 * full builds a new adapter and reattaches it; otherwise the new list is pushed into the
	 * existing adapter, which is then told its data changed.
	 */
	public void updateGridView(boolean full) {
		data = mediaData.getImages();
		if (full) {
			gridViewAdapter = new GridViewAdapter(Main.this, data);
			gridView.setAdapter(gridViewAdapter);
		} else {
			gridViewAdapter.setData(data);
			gridViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The stream is passed as a file Uri, and Utils derives the MIME type from the file.
	 */
	public void share(String path) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		File filesend = new File(path);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filesend));
		shareIntent.setType(Utils.getMimeType(filesend));
		startActivity(Intent.createChooser(shareIntent, Words.get("share")));
	}

	/**
	 * Resets the editing state for a fresh image: nothing to save, Delete allowed, and Undo's next
	 * press leaves for the grid.
	 */
	public void openImage(String path) {
		pathcurrent = path;
		linearGrid.setVisibility(View.GONE);
		bitmapCurrent = getBitmap(path, 400);
		imageView.setImageBitmap(bitmapCurrent);
		relativeImage.setVisibility(View.VISIBLE);
		linearEffects.setVisibility(View.VISIBLE);
		original = true;
		saved = true;
		btnDelete.setEnabled(true);
		btnDelete.setBackgroundResource(R.drawable.btn_delete_on);
		btnSave.setEnabled(false);
		btnSave.setBackgroundResource(R.drawable.btn_save_off);
	}

	/**
	 * Runs on the UI thread and returns whether the file was written; Share's dialog depends on
	 * that result.
	 */
	public boolean saveImage(Bitmap bitmapOut, String path) {

		boolean success = true;
		processing = true;

		try {
			OutputStream stream = new FileOutputStream(path);
			try {
				// The output is always JPEG at quality 80, whatever the name of the target file.
				// compress reports a failed write, such as on a full storage, by returning false.
				if (!bitmapOut.compress(Bitmap.CompressFormat.JPEG, 80, stream))
					throw new IOException("The image could not be written");
			} finally {
				stream.close();
			}
			// Only after a successful write do Delete and Share move on to the new file.
			pathcurrent = path;
			btnDelete.setEnabled(true);
			btnDelete.setBackgroundResource(R.drawable.bg_delete);
			saved = true;
			// Indexing the new file makes the scanner callback reload the grid a second time once
			// the file is known to MediaData.
			msc.scanFile(path, Utils.getMimeType(new File(path)));
			Toast.makeText(getApplicationContext(), Words.get("imagesavedin") + ": " + path, Toast.LENGTH_SHORT).show();
			processing = false;
			updateGridView(true);
		} catch (Exception e) {
			processing = false;
			success = false;
			Toast.makeText(getApplicationContext(), Words.get("imagenotsaved") + ": " + path, Toast.LENGTH_SHORT).show();
		}
		return success;
	}

	/**
	 * Decodes the file downsampled so that its longer side ends up near THUMBNAIL_SIZE, or returns
	 * null when the file is not a decodable image.
	 */
	public Bitmap getBitmap(String path, int THUMBNAIL_SIZE) { // Scale
		Bitmap bitmap;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// This first pass reads only the dimensions and allocates no pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);

		// The decoder leaves outWidth and outHeight at -1 when it cannot read the file.
		if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
			return null;
		int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight : bounds.outWidth;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// For a 4000 by 3000 photo and a size of 400, originalSize is 4000 and the factor 10; the
		// decoder rounds it down to the power of two 8, giving 500 by 375. An image smaller than
		// the target gives 0, which is treated as 1, so it decodes at full size.
		opts.inSampleSize = originalSize / THUMBNAIL_SIZE;
		bitmap = BitmapFactory.decodeFile(path, opts);
		return bitmap;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases the scanner connection opened in onCreate.
		msc.disconnect();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/**
	 * From the grid the activity finishes; from an image it returns to the grid, since showGrid
	 * resets status and the first branch does not run again.
	 */
	public void onBack() {
		if (status == GRID) {
			finish();
		}
		if (status == IMAGE) {
			showGrid();
		}
	}

	/**
	 * Only views and state flags change; the bitmaps stay in memory until the next image is
	 * opened.
	 */
	public void showGrid() {
		relativeImage.setVisibility(View.GONE);
		linearEffects.setVisibility(View.GONE);
		linearGrid.setVisibility(View.VISIBLE);
		status = GRID;
		effect = EFFECT_NONE;
	}

	/**
	 * Directories are emptied depth-first before being removed, but only the result for the
	 * top-level file is returned.
	 */
	boolean delete(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				delete(child);
		}
		return file.delete();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			linearTitle.setVisibility(View.GONE);
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			linearTitle.setVisibility(View.VISIBLE);
		}
	}

	public void scanMedia() {
		if (Build.VERSION.SDK_INT < 19) {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		} else {
			MediaScannerConnection.scanFile(getApplicationContext(),
					new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		}
	}

	/**
	 * Applies one effect to bitmapCurrent off the UI thread and shows the result in place of the
	 * image, storing it in bitmapEffect.
	 */
	public class PictureEffects extends AsyncTask<Integer, Void, Void> {
		int type;

		@Override
		protected void onPreExecute() {
			linearLoading.setVisibility(View.VISIBLE);
			btnSave.setEnabled(false);
			btnSave.setBackgroundResource(R.drawable.btn_save_off);
			btnShare.setEnabled(false);
			btnShare.setBackgroundResource(R.drawable.btn_share_off);
			btnDelete.setEnabled(false);
			btnDelete.setBackgroundResource(R.drawable.btn_delete_off);
			btnUndo.setEnabled(false);
			btnUndo.setBackgroundResource(R.drawable.btn_undo_off);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			type = params[0];
			effect = type;
			processing = true;
			// Exactly one branch matches a known code; an unknown code leaves bitmapEffect
			// unchanged, and the previous result would be shown again.
			if (type == EFFECT_COLOR_FILTER)
				bitmapEffect = ImageEffects.doColorFilter(bitmapCurrent, 0.5, 0.5, 0.5);
			if (type == EFFECT_INVERT)
				bitmapEffect = ImageEffects.doInvert(bitmapCurrent);
			if (type == EFFECT_ENGRAVE)
				bitmapEffect = ImageEffects.engrave(bitmapCurrent);
			if (type == EFFECT_GREY_SCALE)
				bitmapEffect = ImageEffects.doGreyScale(bitmapCurrent);
			if (type == EFFECT_EMBOSS)
				bitmapEffect = ImageEffects.emboss(bitmapCurrent);
			if (type == EFFECT_SATURATION_FILTER)
				bitmapEffect = ImageEffects.saturationFilter(bitmapCurrent, 7);
			if (type == EFFECT_SEPIA_BROWN)
				bitmapEffect = ImageEffects.createSepiaToningEffect(bitmapCurrent, 100, 0.5, 0.5, 0.0);
			if (type == EFFECT_SEPIA_GREEN)
				bitmapEffect = ImageEffects.createSepiaToningEffect(bitmapCurrent, 100, 0.0, 0.5, 0.0);
			if (type == EFFECT_SEPIA_BLUE)
				bitmapEffect = ImageEffects.createSepiaToningEffect(bitmapCurrent, 100, 0.0, 0.0, 0.5);
			if (type == EFFECT_CONTRAST)
				bitmapEffect = ImageEffects.createContrast(bitmapCurrent, 50.0);
			if (type == EFFECT_NOISE)
				bitmapEffect = ImageEffects.noise(bitmapCurrent);
			if (type == EFFECT_REFLECTATION)
				bitmapEffect = ImageEffects.reflection(bitmapCurrent);
			if (type == EFFECT_BRIGHTNESS)
				bitmapEffect = ImageEffects.doBrightness(bitmapCurrent, value);
			if (type == EFFECT_SNOW)
				bitmapEffect = ImageEffects.snow(bitmapCurrent);
			if (type == EFFECT_HUE)
				bitmapEffect = ImageEffects.hueFilter(bitmapCurrent, 5);
			if (type == EFFECT_FLIP_HORIZONTAL)
				bitmapEffect = ImageEffects.flip(bitmapCurrent, 2);
			processing = false;
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			original = false;
			saved = false;
			imageView.setImageBitmap(bitmapEffect);
			linearLoading.setVisibility(View.GONE);

			btnSave.setEnabled(true);
			btnSave.setBackgroundResource(R.drawable.bg_save);
			btnShare.setEnabled(true);
			btnShare.setBackgroundResource(R.drawable.bg_share);
			btnUndo.setEnabled(true);
			btnUndo.setBackgroundResource(R.drawable.bg_undo);

		}
	}

	/**
	 * Computes one effect preview from the shared bitmapThumb and paints it as the background of
	 * the matching effect button.
	 */
	public class ThumbEffects extends AsyncTask<Integer, Void, Void> {
		int type;
		/**
		 * Each task owns its own result, so the fifteen tasks started per tap never overwrite one
		 * another's previews.
		 */
		Bitmap thumbEffect = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Integer... params) {

			type = params[0];
			// getBitmap gives null for a file it cannot decode; the button then shows no preview.
			if (bitmapThumb == null)
				return null;

			if (type == EFFECT_COLOR_FILTER)
				thumbEffect = ImageEffects.doColorFilter(bitmapThumb, 0.5, 0.5, 0.5);
			if (type == EFFECT_INVERT)
				thumbEffect = ImageEffects.doInvert(bitmapThumb);
			if (type == EFFECT_ENGRAVE)
				thumbEffect = ImageEffects.engrave(bitmapThumb);
			if (type == EFFECT_GREY_SCALE)
				thumbEffect = ImageEffects.doGreyScale(bitmapThumb);
			if (type == EFFECT_EMBOSS)
				thumbEffect = ImageEffects.emboss(bitmapThumb);
			if (type == EFFECT_SATURATION_FILTER)
				thumbEffect = ImageEffects.saturationFilter(bitmapThumb, 7);
			if (type == EFFECT_SEPIA_BROWN)
				thumbEffect = ImageEffects.createSepiaToningEffect(bitmapThumb, 100, 0.5, 0.5, 0.0);
			if (type == EFFECT_SEPIA_GREEN)
				thumbEffect = ImageEffects.createSepiaToningEffect(bitmapThumb, 100, 0.0, 0.5, 0.0);
			if (type == EFFECT_SEPIA_BLUE)
				thumbEffect = ImageEffects.createSepiaToningEffect(bitmapThumb, 100, 0.0, 0.0, 0.5);
			if (type == EFFECT_CONTRAST)
				thumbEffect = ImageEffects.createContrast(bitmapThumb, 50.0);
			if (type == EFFECT_NOISE)
				thumbEffect = ImageEffects.noise(bitmapThumb);
			if (type == EFFECT_REFLECTATION)
				thumbEffect = ImageEffects.reflection(bitmapThumb);
			if (type == EFFECT_SNOW)
				thumbEffect = ImageEffects.snow(bitmapThumb);
			if (type == EFFECT_HUE)
				thumbEffect = ImageEffects.hueFilter(bitmapThumb, 5);
			if (type == EFFECT_FLIP_HORIZONTAL)
				thumbEffect = ImageEffects.flip(bitmapThumb, 2);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// When decoding failed, thumbEffect is still null and the button receives a drawable
			// with no bitmap, so no preview is shown.
			if (type == EFFECT_COLOR_FILTER)
				btnColorFilter.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_INVERT)
				btnInvert.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_ENGRAVE)
				btnEngrave.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_GREY_SCALE)
				btnGreyScale.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_EMBOSS)
				btnEmboss.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_SATURATION_FILTER)
				btnSaturationFilter.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_SEPIA_BROWN)
				btnSepiaBrown.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_SEPIA_GREEN)
				btnSepiaGreen.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_SEPIA_BLUE)
				btnSepiaBlue.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_CONTRAST)
				btnContrast.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_NOISE)
				btnNoise.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_REFLECTATION)
				btnReflectation.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_SNOW)
				btnSnow.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_HUE)
				btnHue.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_FLIP_HORIZONTAL)
				btnFlipHorizontal.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
		}
	}

	/**
	 * Loads an ad into the layout's ad view; policy() calls it only once consent is on record.
	 */
	public void ads() {
		// Ads
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * Reads the consent flag from the config table; without it, a dialog must be accepted before
	 * ads load, and refusing finishes the activity.
	 */
	public void policy() {
		// The database stays open while the dialog is up because the button listeners write
		// through db and close it themselves.
		final DBApp dbOpen = new DBApp(this, "magicphotoeffects", null, 1);
		final SQLiteDatabase db = dbOpen.getWritableDatabase();

		// Only the row with idconfig 1 is read, and its second column holds the text "true" once
		// consent is given.
		Cursor c = db.rawQuery(" SELECT * FROM config WHERE idconfig='1'", null);

		// With no matching row policy stays false, so the dialog is shown and accepting updates no
		// row.
		if (c.moveToFirst()) {
			if (c.getString(1).equals("true")) {
				policy = true;
			} else {
				policy = false;
			}
		}
		c.close();

		// With consent on record no dialog is needed, so the database is closed right away.
		if (policy) {
			ads();
			db.close();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Privacy Policy");
			TextView txtPolicy = new TextView(this);
			txtPolicy.setPadding(40, 80, 40, 40);
			String msgPrivacy = "<p style='text-align:center'>" + "By using this App, you agree the "
					+ "<a href='http://photoapps.example/apps/terms.html'>" + "Terms and Conditions" + "</a>, and the "
					+ "<a href='http://photoapps.example/apps/privacy-mfe.html'>" + "Privacy Policy" + "</a>." + "</p>";
			txtPolicy.setText(Html.fromHtml(msgPrivacy));
			txtPolicy.setMovementMethod(LinkMovementMethod.getInstance());
			alert.setView(txtPolicy);
			// Accepting records "true" in the policy column so the dialog is skipped on later
			// starts.
			alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					policy = true;
					dialog.cancel();
					ads();
					ContentValues values = new ContentValues();
					values.put("policy", "true");
					db.update("config", values, "idconfig='1'", null);
					db.close();
				}
			});
			// Refusing stores nothing, so the same dialog appears on the next start.
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					policy = false;
					db.close();
					finish();
				}
			});
			// Back and outside taps cannot dismiss the dialog, so one of its two buttons always
			// decides.
			alert.setCancelable(false);
			alert.show();
		}

	}
}
