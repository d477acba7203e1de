/*
 * Builds the home screen: buttons that open forum lists, auction and special lists, search and the
 * user panel, a nav button showing the username or opening login, and an image carousel fed by the
 * app API. onCreate sets the layout, then initViews wires the buttons and starts loadSlides. When
 * the slide reply arrives, setSlide builds the pager and its dots and only then starts
 * checkVersion, so no version check runs if slides fail to load. Both tasks use the shared JSON
 * field, and this order keeps their writes from overlapping.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentanix.app.adapter.SlideIndexAdapter;
import com.fentanix.app.bean.BaseSlide;
import com.fentanix.app.bean.BaseUser;
import com.fentanix.app.bean.BaseVersionInfo;
import com.fentanix.app.common.Update;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Main extends Activity{
	
    private Context context;
    private MyApp myApp;
    
    /**
     * Shared reply holder for loadSlides and checkVersion; each task reads it in its own
     * onPostExecute.
     */
    private JSONObject JSON;
    
    /**
     * Emptied at the start of loadSlides and replaced by the decoded rows; setSlide and the page
     * click listeners index into it.
     */
    private List<BaseSlide> slides;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {    
	    super.onCreate(savedInstanceState);
	    
	    context = this;
	    myApp = (MyApp) this.getApplication();
	    
	    this.setContentView(R.layout.main);
	    
	    setNav();
	    
	    initViews();
	
	}
	
	/**
	 * 页面初始化
	 */
	
	private void initViews(){
		
		Button forum_discuss = (Button) this.findViewById(R.id.forum_discuss); 
		Button forum_info = (Button) this.findViewById(R.id.forum_info);
		Button forum_shop1 = (Button) this.findViewById(R.id.forum_shop_1);
		Button forum_shop2 = (Button) this.findViewById(R.id.forum_shop_2);
		Button forum_person = (Button) this.findViewById(R.id.forum_person);
		Button forum_mgr = (Button) this.findViewById(R.id.forum_mgr);
		Button pai_auction = (Button) this.findViewById(R.id.pai_auction);
		Button pai_special = (Button) this.findViewById(R.id.pai_special);
		Button main_search = (Button) this.findViewById(R.id.main_search);
		Button main_ucp = (Button) this.findViewById(R.id.main_ucp);
		
		forum_discuss.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Each forum button opens the same list screen and differs only in the fid extra
                // and the title shown in that screen's nav bar.
                Intent intent = new Intent(context, ForumList.class);
                intent.putExtra("fid", 502);
                intent.putExtra("navName", "古泉讨论");
                startActivity(intent);

            }
        });
		
		forum_info.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent(context, ForumList.class);
                intent.putExtra("fid", 38);
                intent.putExtra("navName", "拍卖和信息发布");
                startActivity(intent);

            }
        });
		
		forum_shop1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent(context, ForumList.class);
                intent.putExtra("fid", 121);
                intent.putExtra("navName", "钱币商店(1)");
                startActivity(intent);

            }
        });
		
		forum_shop2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent(context, ForumList.class);
                intent.putExtra("fid", 37);
                intent.putExtra("navName", "钱币商店(2)");
                startActivity(intent);

            }
        });
		
		forum_person.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent(context, ForumList.class);
                intent.putExtra("fid", 548);
                intent.putExtra("navName", "个人交流专区");
                startActivity(intent);

            }
        });
		
		forum_mgr.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent(context, ForumList.class);
                intent.putExtra("fid", 39);
                intent.putExtra("navName", "园地你我他");
                startActivity(intent);

            }
        });
		
		pai_auction.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The auction, special, search and user-panel buttons open their screens with no
                // extras.
                Intent intent = new Intent(context, AuctionList.class);
                startActivity(intent);

            }
        });
		
		pai_special.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent(context, SpecialList.class);
                startActivity(intent);

            }
        });
		
		main_search.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            	Intent intent = new Intent(context, Search.class);
                startActivity(intent);

            }
        });
		
		main_ucp.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            	Intent intent = new Intent(context, Ucp.class);
                startActivity(intent);

            }
        });
		
		// Slides load after every button is wired, so the buttons work while the request is
		// pending.
		loadSlides();
		
	}
	
	/**
    * 设置top导航
    */
	
	private void setNav(){
		
		TextView nav_text = (TextView) this.findViewById(R.id.nav_text);
		nav_text.setText("古泉园地");
		
	}

	/**
	 * 每次页面回来刷新用户信息
	 */
	
	@Override	
	public void onResume(){
	
		// Runs on first display and on every return, for example after Login finishes, so the nav
		// button matches the current login state.
		BaseUser userinfo = myApp.getUserInfo();
		
		final Button nav_right_btn = (Button) this.findViewById(R.id.nav_right_btn);
		nav_right_btn.setVisibility(Button.VISIBLE);
		
		// A positive uid means logged in. The button then shows the username, and its new listener
		// replaces the one that opened login.
		if(userinfo.getUid() > 0){
			
			nav_right_btn.setText(userinfo.getUsername());
			nav_right_btn.setOnClickListener(new View.OnClickListener() {
	
	            public void onClick(View v) {
	
	            }
			});
			
		}else{
			
			nav_right_btn.setText("登录");
			nav_right_btn.setOnClickListener(new View.OnClickListener() {
	
	            public void onClick(View v) {
	
	            	Intent intent = new Intent(context, Login.class);
					startActivity(intent);
	
	            }
			});
		
		}
		
		super.onResume();
		
	}
	
	/**
	 * 双击返回键退出
	 */
	
    private long touchTime = 0;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	
		// touchTime starts at 0, so the first press always takes the toast branch. Example: a
		// press at 10000 ms stores 10000; a second press at 11500 gives 1500 < 2000 and exits,
		// while one at 12500 gives 2500, shows the toast again and restarts the window.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        
	        long currentTime = System.currentTimeMillis(); 
	        
	        if ((currentTime - touchTime) < 2000) {
	        	
				finish();
				// finish alone would only close this activity; System.exit then ends the whole
				// process.
				System.exit(0);

			} else {
				
				Toast toast = Toast.makeText(Main.this, "再按一次退出应用",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				touchTime = currentTime;
				
			}
	        
			// Returning true consumes every back press, so the default back handling never runs
			// here; other keys go to the superclass.
			return true;
	    
		}

	    return super.onKeyDown(keyCode, event);
	    
    }
    
	/**
	 * 轮播图片
	 */
	
    private void setSlide(){
    	
    	final ViewPager pager = (ViewPager) this.findViewById(R.id.view_pager);
    	final LinearLayout dotLine = (LinearLayout) this.findViewById(R.id.slide_dots);
    
        final List<View> views = new ArrayList<View>();
        final List<ImageView> dots = new ArrayList<ImageView>();
        
        LayoutInflater inflater = getLayoutInflater();
        
        // One page view and one dot are built per slide, so views, dots and slides share indexes.
        // An empty slide list gives a pager with no pages and no dots.
        for(int i = 0; i < slides.size(); i++){
    	
        	View view = inflater.inflate(R.layout.slide_item, null); 
        	view.setTag(slides.get(i).getPicurl());
        	
        	// p copies the loop index so each listener looks up its own slide when clicked.
        	final int p = i;
        	view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                	BaseSlide s = slides.get(p);
                	
                	// The slide type picks the target: 10 opens a post list by tid, 20 an auction
                	// by actid, and 30 a special auction by spid. Any other type does nothing on
                	// click.
                	if(s.getType() == 10){
                		
                		Intent intent = new Intent(context, PostList.class);
                		intent.putExtra("tid", s.getId());
                		startActivity(intent);
                		
                	}else if(s.getType() == 20){
                		
                		Intent intent = new Intent(context, AuctionShow.class);
                		intent.putExtra("actid", s.getId());
                		startActivity(intent);
                		
                	}else if(s.getType() == 30){
                		
                		Intent intent = new Intent(context, SpecialShow.class);
                		intent.putExtra("navName", "专场拍卖");
                		intent.putExtra("spid", s.getId());
                		startActivity(intent);
                		
                	}
    	
                }
            });
        	
            views.add(view); 
        
            ImageView dot = new ImageView(context);
            // Dot size and margins are raw pixel values in LinearLayout.LayoutParams, not dp.
            LinearLayout.LayoutParams dotP = new LinearLayout.LayoutParams(10, 10);
            dotP.setMargins(5, 5, 5, 5);
            dot.setLayoutParams(dotP);
            
            // Only the first dot starts focused, matching the pager's initial page 0.
            if(i == 0){
            	
            	dot.setBackgroundResource(R.drawable.dot_focus);
            	
            }else{
            	
            	dot.setBackgroundResource(R.drawable.dot_normal);
            	
            }
            
            dotLine.addView(dot);
            
            dots.add(dot);
        
        }
        
        SlideIndexAdapter adapter = new SlideIndexAdapter(context, views);
        pager.setAdapter(adapter);
		
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){  
            
            public void onPageScrollStateChanged(int state) {
            	
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            	
            }

            public void onPageSelected(int position) {  
    		   
            	// Every dot is reset on each page change, so exactly one stays focused.
            	for(int i = 0; i < dots.size(); i++){
    			   
            		if(i == position){
            			
            			dots.get(i).setBackgroundResource(R.drawable.dot_focus);
            			
            		}else{
            			
            			dots.get(i).setBackgroundResource(R.drawable.dot_normal);
            			
            		}
    			   
            	}
            	
            }
            
        });
	
        //检查升级
        
        checkVersion();
        
    }
    
    /**
     * 加载轮播
     */
    
    private void loadSlides(){
    	
    	slides = new ArrayList<BaseSlide>();
		
        new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void... params) {

                JSON = myApp.getAppApi().getSlides();

                return null;

            }

            protected void onPreExecute() {

            }

            protected void onPostExecute(Void result) {

                // A null reply leaves slides empty and skips setSlide, so neither the carousel nor
                // the version check appears.
                if(JSON != null){

                	slides = BaseSlide.decodeList(BaseSlide.getArray(JSON, "rows"));
                	setSlide();

                }

            }

        }.execute();
    	
    }
    
    /**
     * 版本升级检测
     */
    
    private void checkVersion(){
    	
        new AsyncTask<Integer, Integer, Void>() {

        	protected Void doInBackground(Integer... params) {
        		
        		try{
               	 // The three-second pause delays the version request until after the carousel is
               	 // built. An interrupt is only logged, and the request still goes out.
               	 Thread.sleep(3000);
                }catch(Exception e){
               	 e.printStackTrace();
                }
        		
                JSON = myApp.getAppApi().checkVersion();

                return null;

            }

            protected void onPreExecute() {

            }

            protected void onPostExecute(Void result) {

                if(JSON != null){
                	
                	final BaseVersionInfo versionInfo = BaseVersionInfo.decode(BaseVersionInfo.getObject(JSON, "versionInfo"));
                	
                	// Only a strictly higher server version code prompts; an equal code means this
                	// build is current.
                	if(versionInfo.getVerCode() > Util.verCode){
                		
                		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context); 
               		 	alertDialog.setTitle("发现新版本");
               		 	alertDialog.setMessage(versionInfo.getDscr());  
               		 	alertDialog.setPositiveButton("更新", new DialogInterface.OnClickListener() { 

	 	               		public void onClick(DialogInterface dialog, int which) { 
	 	               			
	 	               			// Update gets the activity as context plus the download URL and
	 	               			// version name from the reply.
	 	               			Update update = new Update(context, myApp);
	 	               			update.download(versionInfo.getUrl(), versionInfo.getVersion());
	 	               				      			
	 	               		} 
	 	               		 
               		 	}); 
	 	              
               		 	// A null listener lets Cancel simply dismiss the dialog.
               		 	alertDialog.setNegativeButton("取消", null); 
               		 	alertDialog.show();   
                		
                	}
                    
                }

            }

        }.execute();
    	
    }
    
}
