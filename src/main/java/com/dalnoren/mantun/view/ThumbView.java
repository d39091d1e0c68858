/*
 * Shows up to four image URLs as a grid of thumbnails, loading each through the Universal Image
 * Loader singleton with options built by DisplayImageOptionsUtils. setImageList replaces all
 * children with one ImageView per URL, capped at four. onMeasure sizes the group from the first
 * child unless the width is exact. onLayout then starts the image loads and places the children in
 * a fixed arrangement for one, two, three or four images, separated by mSpace pixels. setImageList
 * has to run before layout, because onLayout reads mImageList at each child's index.
 */
package com.dalnoren.mantun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ThumbView extends ViewGroup {
    /**
     * Gap in pixels between neighbouring thumbnails, added to the second column's left edge and
     * the second row's top edge in onLayout.
     */
    int mSpace = 4;
    int mIndex = 0;
    /**
     * Image URLs, where entry i is loaded into child i, so the list must hold at least as many
     * entries as there are children.
     */
    ArrayList<String> mImageList = new ArrayList<String>();
    public DisplayImageOptions options;
    /**
     * This one LayoutParams instance is handed to every child in onLayout, so a later change to
     * its width or height is seen by all children holding it.
     */
    ViewGroup.LayoutParams lpThumb = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
    Context mContext;
    
    /**
     * Each constructor keeps the context, which setImageList uses to create the child ImageViews,
     * and builds the display options used for every load.
     */
    public ThumbView(Context context) {
        super(context);
        mContext = context;
        options = new DisplayImageOptionsUtils().init();
    }
    public ThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        options = new DisplayImageOptionsUtils().init();
    }
    public ThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        options = new DisplayImageOptionsUtils().init();
    }
    
    /**
     * Only stores the value, so the new gap shows on the next layout pass.
     */
    public void setSpace(int space){
        mSpace = space;
    }
    
    /**
     * Removes all children first, so each call replaces the grid; then adds one empty ImageView
     * per URL up to four, so 6 URLs give 4 children and only the first four are shown.
     */
    public void setImageList(int position,ArrayList<String> list){
        removeAllViews();
        mIndex = position;
        mImageList = list;
        int count = mImageList.size();
        int maxcount;
        if(count<=4){
            maxcount = count;
        }else{
            maxcount = 4;
        }
        for(int i=0;i<maxcount;i++){
            ImageView image = new ImageView(mContext);
            addView(image);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);        // 宽度计算模式
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);    // 高度计算模式
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);        // 宽度值
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);    // 高度值
        // Children are measured first because the non-exact branch below reads the first child's
        // measured width.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // With an exact width, both spec sizes are taken as given, whatever the height mode is.
        if (widthMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(sizeWidth, sizeHeight);
        }else {
            int newWidth = 0;
            int newHeight =0;
            // 计算childView的大小
            int count = getChildCount();
            // One child gives a square of its width; two or more give a square twice the first
            // child's width (a 100 px child gives 200×200); no children give 0×0.
            if (count == 1) {
                newWidth = getChildAt(0).getMeasuredWidth();
                newHeight = newWidth;
            } else if (count >= 2) {
                newWidth = getChildAt(0).getMeasuredWidth()*2;
                newHeight = newWidth;
            }
            setMeasuredDimension(newWidth, newHeight);
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cl,ct,cr,cb;
        // Each case lays out by child count, so with no children nothing is placed; images are
        // requested again on every layout pass.
        int count = getChildCount();
        if(count==1){
            ImageView cv = ((ImageView)getChildAt(0));
            ImageLoader.getInstance().displayImage(mImageList.get(0), cv ,options); 
            cv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cl = 0;
            ct = 0;
            // A single image fills the whole measured area.
            cr = cl + getMeasuredWidth();
            cb = ct + getMeasuredHeight();
            cv.layout(cl,ct,cr,cb);
        }else if(count==2){
            // Two images sit side by side, each half the width, the second starting half the width
            // plus mSpace from the left: W=200, mSpace=4 gives lefts of 0 and 104.
            lpThumb.width = (getMeasuredWidth() - mSpace)/2;
            lpThumb.height = getMeasuredWidth();
            for (int i = 0; i < 2; i++) {
                ImageView cv = ((ImageView)getChildAt(i));
                ImageLoader.getInstance().displayImage(mImageList.get(i), cv ,options); 
                // The params only record a size; what is drawn comes from the layout() call below.
                cv.setLayoutParams(lpThumb);
                cv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cl = getMeasuredWidth()/2*i+mSpace*i;
                ct = 0;
                cr = cl + getMeasuredWidth()/2;
                cb = ct + getMeasuredHeight();
                cv.layout(cl,ct,cr,cb);
            }
        }else if(count == 3){
            // Three images: the first takes the left half at full height, the other two stack in
            // the right half.
            lpThumb.width = (getMeasuredWidth() - mSpace)/2;
            for (int i = 0; i < 3; i++) {
                ImageView cv = ((ImageView)getChildAt(i));
                ImageLoader.getInstance().displayImage(mImageList.get(i), cv ,options); 
                lpThumb.height = getMeasuredWidth();
                cv.setLayoutParams(lpThumb);
                cv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if(i == 0){
                    cl = 0;
                    ct = 0;
                    cr = cl + getMeasuredWidth()/2;
                    cb = ct + getMeasuredHeight();
                    cv.layout(cl,ct,cr,cb);
                }else if(i==1){
                    // Top-right image ends just above the middle: W=H=200, mSpace=4 gives a bottom
                    // of 100 − 2 = 98.
                    lpThumb.height = getMeasuredWidth()/2 - mSpace/2;
                    cv.setLayoutParams(lpThumb);
                    cl = getMeasuredWidth()/2 + mSpace;
                    ct = 0;
                    cr = cl + getMeasuredWidth()/2;
                    cb = ct + getMeasuredHeight()/2 - mSpace/2;
                    cv.layout(cl,ct,cr,cb);
                }else if(i==2){
                    lpThumb.height = getMeasuredWidth()/2 - mSpace;
                    cv.setLayoutParams(lpThumb);
                    cl = getMeasuredWidth()/2 + mSpace;
                    // Top is taken from the width, which equals the height when onMeasure made the
                    // group square; with W=200 and mSpace=4 it is 102, leaving 4 px under the
                    // image above.
                    ct = getMeasuredWidth()/2 + mSpace/2;
                    cr = cl + getMeasuredWidth()/2;
                    cb = ct + getMeasuredHeight()/2;
                    cv.layout(cl,ct,cr,cb);
                }
            }
        }else if(count==4){
            // Four images form a 2×2 grid of half-size cells, the second column and second row
            // offset by mSpace: W=H=200, mSpace=4 gives lefts and tops of 0 and 104.
            lpThumb.width = (getMeasuredWidth() - mSpace)/2;
            lpThumb.height = (getMeasuredWidth() - mSpace)/2;
            for (int i = 0; i < 4; i++) {
                ImageView cv = ((ImageView)getChildAt(i));
                ImageLoader.getInstance().displayImage(mImageList.get(i), cv ,options); 
                cv.setLayoutParams(lpThumb);
                cv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if(i == 0){
                    cl = 0;
                    ct = 0;
                    cr = cl + getMeasuredWidth()/2;
                    cb = ct + getMeasuredHeight()/2;
                    cv.layout(cl,ct,cr,cb);
                }else if(i==1){
                    cl = getMeasuredWidth()/2 + mSpace;
                    ct = 0;
                    cr = cl + getMeasuredWidth()/2;
                    cb = ct + getMeasuredHeight()/2;
                    cv.layout(cl,ct,cr,cb);
                }else if(i==2){
                    cl = 0;
                    ct = getMeasuredHeight()/2+mSpace;;
                    cr = cl + getMeasuredWidth()/2;
                    cb = ct + getMeasuredHeight()/2;
                    cv.layout(cl,ct,cr,cb);
                }else if(i==3){
                    cl = getMeasuredWidth()/2 + mSpace;
                    ct = getMeasuredHeight()/2 + mSpace;
                    cr = cl + getMeasuredWidth()/2;
                    cb = ct + getMeasuredHeight()/2;
                    cv.layout(cl,ct,cr,cb);
                }
            }
        }
    }
}
