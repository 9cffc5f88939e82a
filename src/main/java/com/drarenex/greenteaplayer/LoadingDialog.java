/*
 * Shows a loading animation with a cancel button; pressing the button calls the cancel listener if
 * the dialog was built cancelable, then hides the dialog.
 */
package com.drarenex.greenteaplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

public class LoadingDialog extends Dialog implements View.OnClickListener {
	private Button mCancelBtn = null;
	private ImageView mImageView = null;
	private AnimationDrawable mLoadingAnim = null;
	private boolean mCancelable;
	private DialogInterface.OnCancelListener mCancelListener;

	/**
	 * The flag and the listener are kept so that onClick can call the listener itself.
	 */
	protected LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mCancelable = cancelable;
		mCancelListener = cancelListener;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        setContentView(R.layout.dialog_loading);
        
        mCancelBtn = (Button)findViewById(R.id.btn_cancel);
        mCancelBtn.setOnClickListener(this);
        
        mImageView = (ImageView)findViewById(R.id.loading_image);
        mImageView.setBackgroundResource(R.drawable.loading_background);
        mLoadingAnim = (AnimationDrawable)mImageView.getBackground();
        
        // The frame animation is started from a pre-draw listener, not directly in onCreate, where
        // the view is not yet attached to a window. The listener stays registered, and returning
        // true lets each draw go ahead.
        mImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				mLoadingAnim.start();
				return true;
			}
		});
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
            	if(mCancelable && mCancelListener != null){
            		// The listener receives null instead of this dialog, so it must not use its
            		// argument; hide makes the window invisible without dismissing it.
            		mCancelListener.onCancel(null);
            	}
            	this.hide();
                break;
            default:
                break;
        }
    }
}
