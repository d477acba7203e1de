/*
 * Provides a photo picker and an upload step for subclass screens that contain a pic_picker_list
 * grid. The imageFiles list is shared by the grid adapter, by onActivityResult, which inserts new
 * paths before its last entry, and by submitUpload, which compresses the files and sends them
 * through myApp's upload call. Tapping a grid item whose view type is not 0 asks for the camera or
 * the GalleryList, with request codes 0 and 1 telling the two results apart. Server attachment ids
 * are collected in aids before the caller's AfterUpload.doSubmit runs, so subclasses read them
 * from getAids inside that callback.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fentanix.app.adapter.PicPickerAdapter;
import com.fentanix.app.bean.Base;
import com.fentanix.app.common.XGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadActivity extends Activity {

	private Context context;
	private MyApp myApp;
	private String photoPath;
	private JSONObject JSON;
	/**
	 * Cleared at the start of each real upload and refilled from the server's "aids" array before
	 * doSubmit is called.
	 */
	protected List<Integer> aids = new ArrayList<Integer>();
	
	private ProgressDialog progressDialog;
	private PicPickerAdapter adapter; 
	private XGridView picPickerList;
	/**
	 * Holds the paths shown in the grid; the adapter is built on this same list, so changes show
	 * after notifyDataSetChanged.
	 */
	private List<String> imageFiles;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		myApp = (MyApp) this.getApplication();
	}

	/**
	 * Returns the live list, not a copy, so its contents change on the next upload.
	 */
	protected List<Integer> getAids(){
		return this.aids;
	}
	
	/**
	 * Must be called by a subclass after it has set a layout containing pic_picker_list, because
	 * it looks that view up and creates imageFiles here.
	 */
	protected void initPicker() {
		imageFiles = new ArrayList<String>();

		adapter = new PicPickerAdapter(context, imageFiles);
		picPickerList = (XGridView) findViewById(R.id.pic_picker_list);
		picPickerList.setAdapter(adapter);

		picPickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
				
				// View type 0 marks a photo entry; only items of another type open the source
				// chooser.
				if (adapter.getItemViewType(position) != 0) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
					alertDialog.setTitle("选择相片来源");
					alertDialog.setItems(new String[] { "相机拍摄", "手机相册" },new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,int i) {
							if (i == 0) {
								String path = myApp.getPath("images");
								if(path!=null){
									// Example: with an images directory of /sdcard/app/images, the
									// photo goes to /sdcard/app/images/<current millis>.jpg, and
									// that path is kept in photoPath for onActivityResult.
									photoPath = path + "/" + (System.currentTimeMillis())+ ".jpg";
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
									Uri uri = Uri.fromFile(new File(photoPath));  
									intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);          
									intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);  
									// Request code 0 marks a camera result; GalleryList uses 1,
									// and onActivityResult treats any code other than 0 as a
									// gallery result.
									startActivityForResult(intent, 0);
								}else{
									Toast.makeText(context,"请确认已插入SD卡",Toast.LENGTH_LONG).show();
								}
							}else{
								Intent intent = new Intent(context,GalleryList.class);
								startActivityForResult(intent, 1);
							}
						}
					});
					alertDialog.show();
				}
			}
		});

		picPickerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapterView,View view, int position, long id) {
				
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
				alertDialog.setTitle("移除相片");
				alertDialog.setMessage("移除后的相片并不会从您的内存卡中删除");
				alertDialog.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The view type is checked again inside the confirm handler, so only photo
						// entries are removed; the path is removed from the list only, not from
						// storage.
						if(adapter.getItemViewType(position)==0){
							String photoPath = (String) adapterView.getItemAtPosition(position);
							imageFiles.remove(photoPath);
							adapter.notifyDataSetChanged();
						}
					}
				});
				alertDialog.setNegativeButton("取消", null);
				alertDialog.show();

				return false;
			}
		});
	}
	
	
	/**
	 * Calls doSubmit straight away when imageFiles has 0 or 1 entries; otherwise it uploads first
	 * and calls doSubmit only after a reply that passes check.
	 */
	protected void submitUpload(final String action,final int fid,final AfterUpload afterUpload){
		
		if (imageFiles.size() == 0 || imageFiles.size() == 1) {
			
			afterUpload.doSubmit();
			
		}else{
			aids.clear();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					
					List<Map<String, Object>> upFiles = new ArrayList<Map<String, Object>>();
					// Files whose compression yields null are skipped, so the number of uploaded
					// parts can be smaller than the number of paths.
					List<byte[]> byteArray = Util.compressImages(imageFiles);
					for (int i=0;i<byteArray.size();i++) {
						if(byteArray.get(i)!=null){
							Map<String, Object> upFile = new HashMap<String, Object>();
							// The "avatar" action sends each part under the field name "upfile";
							// every other action uses "upfiles[]".
							if(action.equals("avatar")){
								upFile.put("upfile", byteArray.get(i));
							}else{
								upFile.put("upfiles[]", byteArray.get(i));
							}
							upFiles.add(upFile);
						}
					}
					
					JSON = myApp.getAppApi().upload(action, upFiles, fid);
					return null;
				}

				@Override
				protected void onPreExecute() {
					progressDialog = new ProgressDialog(context);
					progressDialog.setCancelable(false);
					progressDialog.setMessage("正在上传图片");
					progressDialog.show();
				}
				@Override
				protected void onPostExecute(final Void unused) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					
					if (JSON == null) {
						Util.alert(context, "无法连接到服务器，请重试");
					} else if (myApp.getAppApi().check(JSON) != null) {
						Toast.makeText(context,myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
					} else {
						
						JSONArray jsonArray = Base.getArray(JSON, "aids");
						
						// Each entry is parsed as an int; an entry that does not parse still adds
						// 0. Example: ["12","x"] gives aids [12, 0].
						for (int i = 0; i < jsonArray.length(); i++) {
							int aid = 0;
							try {
								aid = Integer.parseInt(jsonArray.get(i).toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
							aids.add(aid);
						}
						
						afterUpload.doSubmit();
					}
				}
			}.execute();
		}
	}
	
    /**
     * Request code 0 is the camera result, which uses the path stored in photoPath; any other code
     * is read as a GalleryList result carrying "selectedFiles".
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if(resultCode == RESULT_OK){
				int maxPics = 5;
				// Example: with 6 entries in imageFiles, 6 > 5 and the photo is refused with the
				// limit message; with 5 entries it is inserted before the last one.
				if(imageFiles.size()+1-1 > maxPics){
					Toast.makeText(context,"单次最多只能上传"+maxPics+"张图片",Toast.LENGTH_LONG).show();
				}else{
					imageFiles.add(imageFiles.size()-1, photoPath);
					adapter.notifyDataSetChanged();
				}
			}
		}else{
			if(data==null){
				Toast.makeText(context,"图片选择异常",Toast.LENGTH_LONG).show();
			}else{
				List<String> selectedFiles  = data.getStringArrayListExtra("selectedFiles");
				
				int maxPics = 5;
				// Example: 3 selected paths with 4 current entries gives 3 + 4 - 1 = 6, which is
				// over the limit of 5, so none are added.
				if(selectedFiles.size()+imageFiles.size()-1 > maxPics){
					Toast.makeText(context,"单次最多只能上传"+maxPics+"张图片",Toast.LENGTH_LONG).show();
				}else{
					imageFiles.addAll(imageFiles.size()-1, selectedFiles);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	
	/**
	 * Called by submitUpload once the form can be sent, either without uploading or after aids
	 * have been filled.
	 */
	public interface AfterUpload{
		public void doSubmit();
	}
}
