/*
 * An ImageView that moves itself with a one-finger drag and resizes its own frame with a
 * two-finger pinch. onTouchEvent runs a small mode machine: ACTION_DOWN enters DRAG, a second
 * pointer at least 10px from the first enters ZOOM, and lifting any pointer returns to NONE.
 * Dragging calls layout() so the same point of the view stays under the finger. Zooming calls
 * setFrame, which moves every edge by a fixed fraction of the current size per step.
 */
package com.fentanix.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

public class XImageView extends ImageView{
    //拖拽、放大
    static final int NONE = 0;
    static final int DRAG = 2;
    static final int ZOOM = 1;
    //系数
    private float scale = 0.04f;
    private int screenW;
    private int screenH;
    //拖拽最初坐标
    private int start_x;
    private int start_y;
    private int current_x;
    private int current_y;
    //两点按下时两点的距离和模式
    private float beforeLength;
    private float afterLength;
    private int mode = NONE;

    public XImageView(Context context) {
        super(context);
        init();
    }

    public XImageView(Context context,AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public void init(){
        screenW = this.getContext().getResources().getDisplayMetrics().widthPixels;
        screenH = this.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    /** 两点的距离 */
    @SuppressWarnings("deprecation")
	private float spacing(MotionEvent event){
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Euclidean distance between pointers 0 and 1, so the event must carry at least two
        // pointers.
        return FloatMath.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Masking strips the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any pointer.
        switch (event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:    //每次按下重新设置拖拽模式
            mode = DRAG;
            //记录ImageView当前的上边位置
            int top = this.getTop();
            //记录手指按下时的坐标
            current_x = (int) event.getRawX();
            current_y = (int) event.getRawY();
            //事件发生的坐标
            start_x = current_x - this.getLeft();
            start_y = current_y - top;
            if (event.getPointerCount() == 2){
                beforeLength = spacing(event);
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
            // The 10px threshold keeps two nearly coincident pointers from entering ZOOM.
            if (spacing(event) > 10f){
                mode = ZOOM;
                beforeLength = spacing(event);
            }
            break;
            case MotionEvent.ACTION_POINTER_UP:
            mode = NONE;
            break;
            case MotionEvent.ACTION_UP:
            mode = NONE;
            break;
            case MotionEvent.ACTION_MOVE:
            if (mode == DRAG){
                current_x = (int) event.getRawX();
                current_y = (int) event.getRawY();
                // Example: pressed 30px into the view, with the finger now at raw x 200, gives
                // left 170 and right 170 plus the width, so the size is kept.
                int new_marginLeft = current_x - start_x;
                int new_marginRight = current_x + this.getWidth() - start_x;
                int new_marginTop = current_y - start_y;
                int new_marginBottom = current_y - start_y + this.getHeight();
                setPosition(new_marginLeft, new_marginTop, new_marginRight, new_marginBottom);
            }else if (mode == ZOOM){
                if (spacing(event) > 10f){
                    afterLength = spacing(event);
                    float gapLenght = afterLength - beforeLength;
                    if (gapLenght == 0){
                        break;
                    }else if (Math.abs(gapLenght) > 5f){
                        if (gapLenght > 0){
                            setScale(scale,1);
                        }else{
                            setScale(scale,2);
                        }
                        //当两点松开后可以再来一次的效果，不断的缩小或放大  
                        beforeLength = afterLength;
                    }
                }
            }
            break;
            default:
            mode = NONE;
            break;
        }
        // Every event is consumed, so nothing reaches the parent's touch handling.
        return true;
    }

    private void setScale(float factor, int flag){
        if (flag == 1){//放大
            // Flag 1 grows the frame and flag 2 shrinks it, e.g. a 500x300 view loses 20px and
            // 12px per side and becomes 460x276; other flags change nothing.
            this.setFrame(this.getLeft() - (int) (this.getWidth() * factor),
                          this.getTop() - (int) (this.getHeight() * factor),
                          this.getRight() + (int) (this.getWidth() * factor),
                          this.getBottom() + (int) (this.getHeight() * factor));
        }else if (flag == 2){//缩小
            this.setFrame(this.getLeft() + (int) (this.getWidth() * factor),
                          this.getTop() + (int) (this.getHeight() * factor),
                          this.getRight() - (int) (this.getWidth() * factor),
                          this.getBottom() - (int) (this.getHeight() * factor));
        }
    }

    private void setPosition(int left, int top, int right, int bottom){
        this.layout(left, top, right, bottom);
    }
}
