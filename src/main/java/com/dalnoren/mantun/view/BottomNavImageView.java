/*
 * A bottom navigation tab made of an icon, a second overlay icon and a title, all inflated from
 * one layout. setIcon fills the icon and title. setSelected(index, selected) updates the selected
 * state and, when selecting, plays an animation chosen by the tab index. The index picks both the
 * effect and the icon it runs on.
 */
package com.dalnoren.mantun.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;

public class BottomNavImageView extends LinearLayout{
	
	Context mContext;
	View view;
	ImageView mImageIcon;
	ImageView mImageIcon1;
	TextView mTxtTitle;

	public BottomNavImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	private void initView() {
		// Inflating with this view as root attaches the layout's children directly to it, so the
		// findViewById calls below search this view's tree.
		view = LayoutInflater.from(mContext).inflate(R.layout.a_bottom_nav_image, BottomNavImageView.this);
		mImageIcon = (ImageView) view.findViewById(R.id.image_bottom_nav_item_icon);
		mImageIcon1 = (ImageView) view.findViewById(R.id.image_bottom_nav_item_icon1);
		mTxtTitle = (TextView) view.findViewById(R.id.tv_bottom_nav_item_title);
	}
	
	public void setIcon(int resID, String title){
		mImageIcon.setImageResource(resID);
		mTxtTitle.setText(title);
	}
	
	/**
	 * The plain setSelected(boolean) runs first so state-based drawables refresh; deselecting
	 * plays no animation.
	 */
	public void setSelected(int index, boolean selected){
		setSelected(selected);
		if(selected){
			loadAnim(index);
		}
	}
	
	/**
	 * Every effect runs for 500 ms with a linear interpolator. Indexes 1 and 4 share the same
	 * bounce: the icon grows from 0.7 to full size with shrinking dips while fading in from half
	 * opacity.
	 */
	private void loadAnim(int index){
		ObjectAnimator animator = null;
		PropertyValuesHolder pvhX;
		PropertyValuesHolder pvhY;
		PropertyValuesHolder pvhZ;
		switch (index) {
		case 0:
			// Flips the icon half a turn around its vertical axis, ending at -180 degrees.
			pvhY = PropertyValuesHolder.ofFloat("rotationY", 0f, -180f);
			animator = ObjectAnimator.ofPropertyValuesHolder(mImageIcon, pvhY);
			break;
		case 1:
			pvhX = PropertyValuesHolder.ofFloat("scaleX",0.7f, 1f,0.8f, 1f, 0.9f, 1f);
			pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.7f, 1f,0.8f, 1f, 0.9f, 1f);
			pvhZ = PropertyValuesHolder.ofFloat("alpha",0.5f, 0.7f, 0.8f, 0.9f, 1f);
			animator = ObjectAnimator.ofPropertyValuesHolder(mImageIcon, pvhX, pvhY, pvhZ);
			break;
		case 2:
			// Wobbles the icon 20 degrees each way and then returns it to upright.
			pvhY = PropertyValuesHolder.ofFloat("rotation", 0f, -20f, 20f, -20f, 20f, 0f);
			animator = ObjectAnimator.ofPropertyValuesHolder(mImageIcon, pvhY);
			break;
		case 3:
			pvhX = PropertyValuesHolder.ofFloat("scaleX",1f, 1.3f, 1.5f, 1.6f, 1.7f);
			pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.3f, 1.5f, 1.6f, 1.7f);
			pvhZ = PropertyValuesHolder.ofFloat("alpha",1f, 0.7f, 0.5f, 0.3f, 0f);
			// Only this case animates the second icon. It grows to 1.7 times its size while fading
			// to transparent, and the listener below shows it at the start and hides it again at
			// the end, so it stays out of view between runs.
			animator = ObjectAnimator.ofPropertyValuesHolder(mImageIcon1, pvhX, pvhY, pvhZ);
			animator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mImageIcon1.setVisibility(ImageView.INVISIBLE);
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					mImageIcon1.setVisibility(ImageView.VISIBLE);
				}
			});
			break;
		case 4:
			pvhX = PropertyValuesHolder.ofFloat("scaleX",0.7f, 1f,0.8f, 1f, 0.9f, 1f);
			pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.7f, 1f,0.8f, 1f, 0.9f, 1f);
			pvhZ = PropertyValuesHolder.ofFloat("alpha",0.5f, 0.7f, 0.8f, 0.9f, 1f);
			animator = ObjectAnimator.ofPropertyValuesHolder(mImageIcon, pvhX, pvhY, pvhZ);
			break;
		default:
			break;
		}
		animator.setDuration(500);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();
	}
}
