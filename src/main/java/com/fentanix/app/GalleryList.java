/*
 * Lets the user pick images from the device's media store and hands their paths back to the
 * calling screen. loadPics reads JPEG and PNG paths in the background and appends them to the
 * adapter's list in one step. Each tap toggles an image in selectedFiles and flips its isSelected
 * flag and on-screen mark. The right nav button returns the chosen paths as the "selectedFiles"
 * string list with RESULT_OK. The back button finishes without setting a result.
 */
package com.fentanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentanix.app.adapter.GalleryListAdapter;
import com.fentanix.app.bean.BasePic;

import java.util.ArrayList;
import java.util.List;

public class GalleryList extends Activity {
	private Context context;
	private MyApp myApp;

	private GridView galleryList;
	private GalleryListAdapter adapter;
	/**
	 * Backing list shared with the adapter, filled by loadPics.
	 */
	private List<BasePic> imageAssets;
	/**
	 * Selected pictures in tap order; the result list keeps that order.
	 */
	private List<BasePic> selectedFiles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		myApp = ((MyApp) getApplication());

		setContentView(R.layout.gallery_list);
		setNav();

		imageAssets = new ArrayList<BasePic>();
		selectedFiles = new ArrayList<BasePic>();

		galleryList = (GridView) findViewById(R.id.gallery_list);
		adapter = new GalleryListAdapter(context, imageAssets);
		galleryList.setAdapter(adapter);
		galleryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				BasePic basePic = (BasePic) adapterView
						.getItemAtPosition(position);
				ImageView imgSelected = (ImageView) view
						.findViewById(R.id.img_selected);
				
				// Whether a picture is already selected is decided by comparing file paths, not
				// object identity.
				boolean isExists = false; 
				for (int i = 0; i < selectedFiles.size(); i++) {
					if (basePic.file.equals(selectedFiles.get(i).file)) {
						isExists = true;
						break;
					}
				}

				if (isExists) {
					selectedFiles.remove(basePic);
					imgSelected.setVisibility(View.GONE);
					// The flag is also stored on the shared asset, so the selection is kept in the
					// data and not only in the cell's view.
					imageAssets.get(position).isSelected = false;
				} else {
					selectedFiles.add(basePic);
					imgSelected.setVisibility(View.VISIBLE);
					imageAssets.get(position).isSelected = true;
				}
			}
		});

		loadPics();

	}

	private void setNav() {
		TextView tv = (TextView) findViewById(R.id.nav_text);
		tv.setText("图片列表");

		Button leftBtn = (Button) findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GalleryList.this.finish();
			}
		});

		Button rightBtn = (Button) findViewById(R.id.nav_right_btn);
		rightBtn.setText("选择图片");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				List<String> newSelectFiles = new ArrayList<String>();

				// Only the file paths go back to the caller.
				for (int i = 0; i < selectedFiles.size(); i++) {
					newSelectFiles.add(selectedFiles.get(i).file);
				}

				// The cast holds because newSelectFiles was created as an ArrayList.
				intent.putStringArrayListExtra("selectedFiles",
						(ArrayList<String>) newSelectFiles);
				setResult(RESULT_OK, intent);

				finish();
			}
		});
	}

	private void loadPics() {
		new AsyncTask<Void, Void, Void>() {
			// Filled off the main thread, handed to the adapter's list on it.
			private List<BasePic> pics = new ArrayList<BasePic>();

			@Override
			protected Void doInBackground(Void... params) {

				// A null projection returns all columns. Rows are limited to the two MIME types
				// and sorted by DATE_MODIFIED ascending, so the oldest images come first.
				Cursor cursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=?",
						new String[] { "image/jpeg", "image/png" },
						MediaStore.Images.Media.DATE_MODIFIED);

				// A null cursor leaves the list empty and the grid shows nothing.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// The DATA column holds each image's file path.
						String imageFile = cursor
								.getString(cursor
										.getColumnIndex(MediaStore.Images.Media.DATA));

						BasePic basePic = new BasePic();
						basePic.file = imageFile;
						basePic.isSelected = false;

						pics.add(basePic);
					}
					// Closed once every row has been read; the pictures are already copied into
					// BasePic objects.
					cursor.close();
				}

				return null;
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(Void result) {
				// The adapter is told only once, after every row has been added.
				imageAssets.addAll(pics);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}
}
