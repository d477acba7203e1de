/*
 * Loads bitmaps into ImageViews on AsyncTask background threads, taking the source from the view's
 * tag, which must be a String. Values that URLUtil.isHttpUrl accepts are downloaded through fetch.
 * Any other value is decoded as a local file path. run and resize share a per-instance map of soft
 * references keyed by the tag, so the garbage collector may clear entries and a cleared entry is
 * simply loaded again. setImage is static and skips the map. Bitmaps are set on the view in
 * onPostExecute on the UI thread, and a null result leaves the view as it was.
 */
package com.fentanix.app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.fentanix.app.Util;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ImgLoader{
	
  /**
   * Keyed by the exact tag string. run and resize use the same key, so whichever decodes a path
   * first supplies that bitmap to both.
   */
  private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

  public ImgLoader(){}
  public void run(ImageView mImageView){
	  AsyncTask<ImageView, Void, Bitmap> task = new AsyncTask<ImageView, Void, Bitmap>(){
		  Bitmap bitmap;
		  private ImageView imageView;
		  @Override
		  protected Bitmap doInBackground(ImageView... params) {
			  imageView = params[0];
			  // A tag that is not a String throws ClassCastException inside the background task.
			  String imgUrl = (String) imageView.getTag();
			  if(imgUrl == null){
				  bitmap = null;
			  }else{
	            // A hit whose reference is still set returns at once. A cleared reference falls
	            // through, reloads and overwrites the entry.
	            if (imageCache.containsKey(imgUrl)){
	                SoftReference<Bitmap> soft = imageCache.get(imgUrl);
	                bitmap = soft.get();
	                if(bitmap != null){
	                	return bitmap;
	                }
	            }
				
				if(URLUtil.isHttpUrl(imgUrl)){
					bitmap = fetch(imgUrl);
				}else{
					bitmap = BitmapFactory.decodeFile(imgUrl);
				}
				if(bitmap!=null){
					imageCache.put(imgUrl, new SoftReference<Bitmap>(bitmap));
				}
			  }
			  
			  return bitmap;
		  }
		  
		  @Override
		  protected void onPreExecute(){
		  }
		  
		  @Override
		  protected void onPostExecute(Bitmap bitmap) {
	          if (bitmap != null){
	              imageView.setImageBitmap(bitmap);
	              imageView = null;
	          }
		  } 
	  };
	  task.execute(mImageView);
  }
  
  

  public static void setImage(ImageView mImageView){
	  AsyncTask<ImageView, Void, Bitmap> task = new AsyncTask<ImageView, Void, Bitmap>(){
		  Bitmap bitmap;
		  private ImageView imageView;
		  @Override
		  protected Bitmap doInBackground(ImageView... params) {
			  imageView = params[0];
			  String imgUrl = (String) imageView.getTag();
			  if(imgUrl==null){
				  return null;
			  }else{
				  bitmap = null;
				
				if(URLUtil.isHttpUrl(imgUrl)){
					bitmap = fetch(imgUrl);
				}else{
					bitmap = BitmapFactory.decodeFile(imgUrl);
				}
			  
			    return bitmap;
			  }
		  }
		  
		  @Override
		  protected void onPreExecute(){
			  
		  }
		  
		  @Override
		  protected void onPostExecute(Bitmap bitmap) {
	          if (bitmap != null){
	              imageView.setImageBitmap(bitmap);
	          }
		  } 
	  };
	  task.execute(mImageView);
  }
  

  /**
   * Each call makes and closes its own client, with a 3000 ms connect timeout and a 30000 ms read
   * timeout. A 200 response is decoded from the body. A 301 or 302 calls fetch again with the
   * Location header. Any other status, and any exception, gives null.
   */
  final static private Bitmap fetch(String url) {
	  Bitmap bitmap = null;
      AndroidHttpClient client = AndroidHttpClient.newInstance("Android HttpClient");
      client.getParams().setParameter("http.connection.timeout", 3000);
      client.getParams().setParameter("http.socket.timeout", 30000);
	  HttpGet get = new HttpGet(url);
	  try {
		  HttpResponse response = client.execute(get);
          if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
        	  InputStream bitmapIs = response.getEntity().getContent();  
  	          bitmap = BitmapFactory.decodeStream(bitmapIs);
          }else{
        	  Log.d(".....", "Status Code: "+response.getStatusLine().getStatusCode());
        	  // follow redirects manually
        	  if(response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY || response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY){
        		  // A missing Location header makes this line throw. The catch below handles it
        		  // and fetch returns null.
        		  String newUrl = response.getLastHeader("Location").getValue();
        		  bitmap = fetch(newUrl);
        	  }
          }
	  }catch(Exception e){
		  e.printStackTrace(); 
	  }finally{
		  if(client!=null){
		  	client.close();
		  }
	  }
      return bitmap;
	}
  
  /**
   * Decodes a local file scaled down to about reqWidth*reqHeight pixels, e.g. 200 by 300 gives a
   * budget of 60000 for Util.computeSampleSize. Tags are never treated as URLs here.
   */
  public void resize(ImageView mImageView, final int reqWidth, final int reqHeight){
	  AsyncTask<ImageView, Void, Bitmap> task = new AsyncTask<ImageView, Void, Bitmap>(){
		  Bitmap bitmap;
		  private ImageView imageView;
		  @Override
		  protected Bitmap doInBackground(ImageView... params) {
			  imageView = params[0];
			  String imgFile = (String) imageView.getTag();
			  if(imgFile == null){
				  bitmap = null;
			  }else{
	            if (imageCache.containsKey(imgFile)){
	                SoftReference<Bitmap> soft = imageCache.get(imgFile);
	                bitmap = soft.get();
	                if(bitmap != null){
	                	return bitmap;
	                }
	            }
	            try {
	                BitmapFactory.Options opts = new BitmapFactory.Options();
	                // With inJustDecodeBounds set, decodeFile only fills in the image size and
	                // allocates no pixels. The flag must be cleared before the second, real
	                // decode.
	                opts.inJustDecodeBounds = true;
	                BitmapFactory.decodeFile(imgFile, opts);
	                opts.inSampleSize = Util.computeSampleSize(opts, -1, reqWidth*reqHeight);
	                opts.inJustDecodeBounds = false;
	                bitmap = BitmapFactory.decodeFile(imgFile, opts);
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
				
				if(bitmap!=null){
					imageCache.put(imgFile, new SoftReference<Bitmap>(bitmap));
				}
			  }
			  
			  return bitmap;
		  }
		  
		  @Override
		  protected void onPreExecute(){
		  }
		  
		  @Override
		  protected void onPostExecute(Bitmap bitmap) {
	          if (bitmap != null){
	              imageView.setImageBitmap(bitmap);
	              imageView = null;
	          }
		  } 
	  };
	  task.execute(mImageView);
  }
  
  
}
