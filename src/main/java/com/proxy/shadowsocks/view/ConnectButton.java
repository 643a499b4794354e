/*
 * Compound button that inflates connect_button_layout into itself and switches between a spinning
 * progress image, a connect1 state and a connect2 state. startProgress shows progress_image and
 * rotates it. showConnected and showDisconnected stop the rotation, hide the image and show one of
 * connect2 or connect1 while hiding the other. Every constructor runs init, so the views and the
 * animation exist before any of these calls.
 */
package com.proxy.shadowsocks.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class ConnectButton extends RelativeLayout {

    private Animation rotateAnimation;
    private ImageView progressImage;

    public ConnectButton(Context context) {
        super(context);
        init();
    }

    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConnectButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot false, inflate returns the layout's root without attaching it, and
        // addView then adds it as a child of this layout.
        addView(inflater.inflate(R.layout.connect_button_layout, this, false));
        
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.connect_roate);
        // A linear interpolator keeps the rotation at a constant speed.
        rotateAnimation.setInterpolator(new LinearInterpolator());
        progressImage = findViewById(R.id.progress_image);
    }
    
    public void startProgress() {
        // The connect1 and connect2 views are left as they are, so the progress image shows
        // alongside whichever state was last set.
        progressImage.setVisibility(VISIBLE);
        progressImage.startAnimation(rotateAnimation);
    }
    
    public void showConnected() {
        // The view's animation is cleared and the shared Animation is cancelled, so the image
        // stops rotating before it is hidden.
        progressImage.clearAnimation();
        rotateAnimation.cancel();
        progressImage.setVisibility(GONE);
        findViewById(R.id.connect1).setVisibility(GONE);
        findViewById(R.id.connect2).setVisibility(VISIBLE);
    }
    
    public void showDisconnected() {
        progressImage.clearAnimation();
        rotateAnimation.cancel();
        progressImage.setVisibility(GONE);
        findViewById(R.id.connect2).setVisibility(GONE);
        findViewById(R.id.connect1).setVisibility(VISIBLE);
    }
}
