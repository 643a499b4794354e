/*
 * Image view that spins with the connect_roate animation: startRefresh starts it on this view, and
 * stopRefresh cancels it. Every constructor loads the animation, so both calls work right after
 * construction.
 */
package com.proxy.shadowsocks.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class ServerRefreshView extends AppCompatImageView {
    
    private Animation refreshAnimation;

    public ServerRefreshView(Context context) {
        super(context);
        initAnimation();
    }

    public ServerRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation();
    }

    public ServerRefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimation();
    }
    
    private void initAnimation () {
        refreshAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.connect_roate);
    }
    
    public void startRefresh() {
        startAnimation(refreshAnimation);
    }
    
    public void stopRefresh() {
        // Cancels the shared Animation object; a later startRefresh can start it again through
        // startAnimation.
        refreshAnimation.cancel();
    }
}
