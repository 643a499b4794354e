/*
 * Text view that, from every constructor, applies the Anton Regular font loaded through
 * BaseApplication's assets. Unlike the content text view, it adds no fake bold.
 */
package com.proxy.shadowsocks.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.proxy.shadowsocks.base.BaseApplication;

public class TitleTextView extends AppCompatTextView {

    public TitleTextView(Context context) {
        super(context);
        setupFont();
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFont();
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupFont();
    }

    private void setupFont() {
        // Each instance creates a new Typeface from the asset, so getInstance() must return a live
        // application when the view is inflated.
        Typeface font = Typeface.createFromAsset(BaseApplication.getInstance().getAssets(), "fonts/Anton-Regular.ttf");
        setTypeface(font);
    }
}
