/*
 * Text view that, from every constructor, applies the Raleway ExtraLight font from the assets with
 * fake bold.
 */
package com.proxy.shadowsocks.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.proxy.shadowsocks.base.BaseApplication;

public class ContentTextView extends AppCompatTextView {


    public ContentTextView(Context context) {
        super(context);
        setupFont();
    }

    public ContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFont();
    }

    public ContentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupFont();
    }

    private void setupFont() {
        // Loads the font through BaseApplication's AssetManager, so getInstance() must return a
        // live application before any of these views is built. Each instance creates its own
        // Typeface.
        Typeface font = Typeface.createFromAsset(BaseApplication.getInstance().getAssets(), "fonts/Raleway-ExtraLight.ttf");
        setTypeface(font);
        // Fake bold thickens the strokes on the paint instead of choosing a bold face.
        getPaint().setFakeBoldText(true);
    }
}
