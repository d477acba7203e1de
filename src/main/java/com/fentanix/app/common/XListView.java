/*
 * A ListView with an optional pull-to-refresh header and a load-more footer, each enabled by
 * addHeader or addFooter. Callers register callbacks with refresh() and loadMore(), then report
 * completion with endRefresh or endLoadMore. onScroll records whether the first and last rows are
 * visible. While the first row is visible, onTouchEvent moves the header through REFRESH_DONE,
 * PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING by changing its top padding, and changeState
 * updates the arrow, spinner and text. When scrolling stops with the last row visible, the
 * load-more callback fires, and isDoing blocks repeats until endLoadMore.
 */
package com.fentanix.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentanix.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XListView extends ListView implements AbsListView.OnScrollListener {
	private static final int REFRESH_DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
    private boolean isAllowPullRefresh = false;
    private boolean isAllowLoadMore = false;
    /**
     * isDoing stays true from doLoadMore until endLoadMore, so repeated idle scrolls at the bottom
     * fire the callback only once.
     */
    private boolean isDoing = false;
    private boolean isShowFirstItem = false;
    private boolean isShowLastItem = false;
    /**
     * isTouching marks that startY is already set for this gesture; if ACTION_DOWN came while the
     * first row was hidden, the first later ACTION_MOVE sets startY instead.
     */
    private boolean isTouching = false;
    /**
     * Set only when going back from RELEASE_TO_REFRESH to PULL_TO_REFRESH, so the arrow plays the
     * flip-back animation only on that change.
     */
    private boolean isFromRelease = false;
    private Context context;
    private int curState = REFRESH_DONE;
	RotateAnimation flipAnimation;
	RotateAnimation flipBackAnimation;
    public XListView(Context context) {
        super(context);
        this.context = context;
        this.init();
    }

    public XListView(Context context,AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.init();
    }
    
    public XListView(Context context,AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.init();
    }
    
    private void init(){
    	this.setFastScrollEnabled(true);
    	// The list registers itself as its own scroll listener, and ListView keeps only one, so
    	// setting another listener would stop load-more triggering and first-row tracking.
    	this.setOnScrollListener(this);
    }
    
    View headerView;
    private ImageView xlistview_arrow;
    private ProgressBar xlistview_progressbar;
    private TextView xlistview_tips;
    private TextView xlistview_update;
    int headerHeight;
    int headerWidth;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    int startY;
    int curY;
    public void addHeader(){
    	isAllowPullRefresh = true;
    	headerView = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        xlistview_arrow = (ImageView)headerView.findViewById(R.id.xlistview_arrow);
        xlistview_progressbar = (ProgressBar)headerView.findViewById(R.id.xlistview_progressbar);
        xlistview_tips = (TextView)headerView.findViewById(R.id.xlistview_tips);
        xlistview_update = (TextView)headerView.findViewById(R.id.xlistview_update);
        // The header is measured before it is attached so its height is known, and a top padding
        // of minus that height hides it above the list.
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        headerWidth = headerView.getMeasuredWidth();
        paddingLeft = headerView.getPaddingLeft();
        paddingTop = headerView.getPaddingTop();
        paddingRight = headerView.getPaddingRight();
        paddingBottom = headerView.getPaddingBottom();
        headerView.setPadding(paddingLeft, -headerHeight, paddingRight, paddingBottom);
        headerView.invalidate();
        this.addHeaderView(headerView);
    	// Each flip rotates the arrow 180 degrees about its centre in 100ms, and fillAfter keeps
    	// the final angle until clearAnimation.
    	flipAnimation = new RotateAnimation(0f, -180,
    			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	flipAnimation.setInterpolator(new LinearInterpolator());
    	flipAnimation.setDuration(100);
    	flipAnimation.setFillAfter(true);
    	flipBackAnimation = new RotateAnimation(-180, 0,
    			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	flipBackAnimation.setInterpolator(new LinearInterpolator());
    	flipBackAnimation.setDuration(100);
    	flipBackAnimation.setFillAfter(true);
    }
    
    View footerView;
    public void addFooter(){
    	isAllowLoadMore = true;
    	footerView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
    	this.addFooterView(footerView);
    }

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// totalItemCount includes the header and footer views, so the last row counts as shown
		// once the footer scrolls into view.
		if(isAllowLoadMore && isShowLastItem && scrollState == SCROLL_STATE_IDLE){
			doLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		isShowFirstItem = firstVisibleItem == 0;
		// Example: first row 10 with 5 visible out of 15 means the last row is on screen.
		isShowLastItem = firstVisibleItem + visibleItemCount == totalItemCount;
	}
	
	private void changeState(int state) {
    	curState = state;
    	switch (curState) {
			case REFRESH_DONE:
				headerView.setPadding(paddingLeft, -headerHeight, paddingRight, paddingBottom);
				xlistview_arrow.clearAnimation();
				xlistview_arrow.setVisibility(View.VISIBLE);
				xlistview_progressbar.setVisibility(View.GONE);
				xlistview_tips.setText("下拉可以刷新");
				break;
				
			case PULL_TO_REFRESH:
				if(isFromRelease){
					isFromRelease = false;
					xlistview_arrow.clearAnimation();
					xlistview_arrow.startAnimation(flipBackAnimation);
				}
				xlistview_arrow.setVisibility(View.VISIBLE);
				xlistview_progressbar.setVisibility(View.GONE);
				xlistview_tips.setText("下拉可以刷新");
				break;
				
			case RELEASE_TO_REFRESH:
				xlistview_arrow.clearAnimation();
				xlistview_arrow.startAnimation(flipAnimation);
				xlistview_arrow.setVisibility(View.VISIBLE);
				xlistview_progressbar.setVisibility(View.GONE);
				xlistview_tips.setText("松开可以刷新");
				break;
				
			case REFRESHING:
				// Scrolls to the top and restores the original top padding so the whole header
				// with its spinner is shown.
				this.setSelection(0);
				headerView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				xlistview_arrow.clearAnimation();
				xlistview_tips.setText("正在刷新");
				xlistview_arrow.setVisibility(View.GONE);
				xlistview_progressbar.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pull handling needs a header and a visible first row; otherwise the event goes straight
		// to ListView and gesture tracking is reset.
		if(!isAllowPullRefresh || !isShowFirstItem){
			isTouching = false;
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(!isTouching){
					isTouching = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				// On release, PULL_TO_REFRESH collapses, RELEASE_TO_REFRESH starts refreshing and
				// calls the callback, and REFRESHING resets the header to full padding.
				if(curState != REFRESH_DONE){
					if(curState == PULL_TO_REFRESH){
						changeState(REFRESH_DONE);
					}else if(curState == RELEASE_TO_REFRESH){
						changeState(REFRESHING);
						doRefresh();
					}else if(curState == REFRESHING){
						changeState(REFRESHING);
					}
				}
				isTouching = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				if(curState == PULL_TO_REFRESH || curState == RELEASE_TO_REFRESH){
					changeState(REFRESH_DONE);
				}
				isTouching = false;
				break;
			case MotionEvent.ACTION_MOVE:
				curY = (int)event.getY();
				if(!isTouching){
					startY = curY;
					isTouching = true;
				}
				// Finger travel is divided by 1.7 so the header trails the finger, and clamped at
				// minus the header height; with a 100px header and paddingTop 10, a 204px pull
				// gives 120, which exceeds 110 and arms release.
				int moveDistance = (int)((curY - startY)/1.7);
				if(moveDistance < -headerHeight){
					moveDistance = -headerHeight;
				}
				if(curState == REFRESH_DONE){
					if(moveDistance > 0){
						changeState(PULL_TO_REFRESH);
					}
				}else if(curState == PULL_TO_REFRESH){
					// setSelection(0) keeps the list pinned to the top while the header padding
					// grows.
					this.setSelection(0);
					headerView.setPadding(paddingLeft, -headerHeight+moveDistance, paddingRight, paddingBottom);
					if(moveDistance > headerHeight+paddingTop){
						changeState(RELEASE_TO_REFRESH);
					}else if(moveDistance <= -headerHeight){
						changeState(REFRESH_DONE);
					}
				}else if(curState == RELEASE_TO_REFRESH){
					this.setSelection(0);
					headerView.setPadding(paddingLeft, -headerHeight+moveDistance, paddingRight, paddingBottom);
					if(moveDistance < headerHeight+paddingTop && moveDistance > 0){
						isFromRelease = true;
						changeState(PULL_TO_REFRESH);
					}else if(moveDistance <= -headerHeight){
						isFromRelease = false;
						changeState(REFRESH_DONE);
					}
				}else if(curState == REFRESHING){
					// During a refresh the drag only offsets the fully shown header.
					headerView.setPadding(paddingLeft, paddingTop+moveDistance, paddingRight, paddingBottom);
				}
				break;
			default:
				break;
		}
		// Every path still passes the event to ListView so normal scrolling continues.
		return super.onTouchEvent(event);
	}
	
	private Refresh refresh;
	public interface Refresh{
		public void doRefresh();
	}
	public void refresh(Refresh refresh){
		this.refresh = refresh;
	}
	/**
	 * Needs addHeader first; it hides the header again and shows the time of this update.
	 */
	public void endRefresh(){
		changeState(REFRESH_DONE);
		xlistview_update.setVisibility(View.VISIBLE);
		xlistview_update.setText("更新于："+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}
	private void doRefresh() {
		if(refresh != null){
			refresh.doRefresh();
		}
	}
	
	private LoadMore loadMore;
	public interface LoadMore{
		public void doLoadMore();
	}
	public void loadMore(LoadMore loadMore){
		this.loadMore = loadMore;
	}
	/**
	 * Needs addFooter first; status 0 keeps load-more on with the loading text, and any other
	 * value shows the all-loaded text and turns load-more off.
	 */
	public void endLoadMore(int status){
		ProgressBar load_more_progressbar = (ProgressBar)footerView.findViewById(R.id.load_more_progressbar);
		TextView load_more_tips = (TextView)footerView.findViewById(R.id.load_more_tips);
		isDoing = false;
		if(status == 0){
			load_more_progressbar.setVisibility(View.VISIBLE);
			load_more_tips.setText("正在加载中");
			isAllowLoadMore = true;
		}else{
			load_more_progressbar.setVisibility(View.GONE);
			load_more_tips.setText("已加载全部");
			isAllowLoadMore = false;
		}
	}
	private void  doLoadMore() {
		if(loadMore != null && !isDoing){
			isDoing = true;
			loadMore.doLoadMore();
		}
	}
	
	/**
	 * The header is inflated with no parent, so it may lack layout params; the fallback
	 * MATCH_PARENT/WRAP_CONTENT params and an UNSPECIFIED height let a wrap_content header measure
	 * to its content height.
	 */
	private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }
}
