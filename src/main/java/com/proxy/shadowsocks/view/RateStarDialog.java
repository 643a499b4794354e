/*
 * Shows a five-star rating dialog sized from the screen width, with a title whose keyword is drawn
 * in red. Each time the window gains focus, a chained animation lights the stars one by one and
 * turns them all grey after the fifth. About 1400 ms after each step starts, click and touch
 * listeners are attached to the stars. A touch previews a fill and the release clears it. A click
 * fills the stars up to the chosen one, replays its animation and dismisses the dialog when that
 * animation ends. Five stars stores a flag in AppPrefs and calls AppUtils.openInPlayStore; lower
 * ratings show a thanks toast.
 */
package com.proxy.shadowsocks.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.proxy.prefs.AppPrefs;
import com.proxy.shadowsocks.utils.AppUtils;

import free.vpn.unblock.proxy.sailfish.pro.R;

public class RateStarDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {

    private TextView titleView;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;

    private LinearLayout starsLayout;
    private Context context;

    /**
     * Star count from the last click, 1 to 5; it is 0 before any click and is reset to 0 by
     * initContent.
     */
    private int rating = 0;

    /**
     * Created in onCreate, and animateStar posts to it, so onCreate must run before any animation
     * starts.
     */
    private Handler handler;
    private int selection = 0;

    private int style;

    /**
     * Uses the MyDialog theme; the context is kept for resources, strings, animations and toasts.
     */
    public RateStarDialog(Context context, int style) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.style = style;
    }

    /**
     * Sets the title to content with the first occurrence of keyword coloured red, and shows plain
     * text if the keyword is absent. For content "Up to 85% off" and keyword "85%", start is 6 and
     * end is 9, so characters 6 to 8 get the span.
     */
    private void highlightText(String content, String keyword) {
        final int start = content.indexOf(keyword);
        if (start == -1) {
            titleView.setText(content);
        } else {
            final int end = start + keyword.length();
            SpannableStringBuilder ssb = new SpannableStringBuilder(content);
            ForegroundColorSpan span = new ForegroundColorSpan(
                    context.getResources().getColor(R.color.red));
            // EXCLUSIVE_INCLUSIVE means text later inserted at the span's end takes the red
            // colour, while text inserted at its start does not.
            ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            titleView.setText(ssb);
        }
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout.
     */
    private void bindViews() {
        titleView = findViewById(R.id.tv_title);
        star1 = findViewById(R.id.iv_score1);
        star2 = findViewById(R.id.iv_score2);
        star3 = findViewById(R.id.iv_score3);
        star4 = findViewById(R.id.iv_score4);
        star5 = findViewById(R.id.iv_score5);
        starsLayout = findViewById(R.id.ll_stars);

    }

    private void initContent() {
        rating = 0;
        // Needs titleView from bindViews; the keyword is coloured only if it matches the resource
        // text exactly.
        highlightText(context.getString(R.string.rate_connected_content), "85%");

    }

    /**
     * Entry point for the intro animation; onWindowFocusChanged calls it on every gain of focus.
     */
    public void animateStars() {
        animateFirstStar();
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    /**
     * Plays the star_show animation on star. With rated false, the end of each animation lights
     * and animates the next star, forming the chain 1, 2, 3, 4, 5, and after star 5 every star
     * turns grey. With rated true, the end of the animation dismisses the dialog. Each call also
     * posts a task that, after 1400 ms and only when rated is false, sets this dialog as the click
     * and touch listener of all five stars. Ratings therefore cannot be made before that delay.
     */
    public void animateStar(final ImageView star, final boolean rated) {
        final Animation animation;
        star1.setImageResource(R.drawable.vpn_star_yellow);

        animation = AnimationUtils.loadAnimation(context, R.anim.star_show);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Unrated: light up the next star in turn, then reset all after the last one.
            // Rated: close the dialog once the animation finishes.
            @Override
            public void onAnimationEnd(Animation animation) {
                // The view id, not the object, tells which step of the chain just finished.
                int id = star.getId();
                if (!rated) {
                    if (id == R.id.iv_score1) {
                        star2.setImageResource(R.drawable.vpn_star_yellow);
                        animateStar(star2, false);
                    } else if (id == R.id.iv_score2) {
                        star3.setImageResource(R.drawable.vpn_star_yellow);
                        animateStar(star3, false);
                    } else if (id == R.id.iv_score3) {
                        star4.setImageResource(R.drawable.vpn_star_yellow);
                        animateStar(star4, false);
                    } else if (id == R.id.iv_score4) {
                        star5.setImageResource(R.drawable.vpn_star_yellow);
                        animateStar(star5, false);
                    } else if (id == R.id.iv_score5) {
                        star1.setImageResource(R.drawable.vpn_star_grey);
                        star2.setImageResource(R.drawable.vpn_star_grey);
                        star3.setImageResource(R.drawable.vpn_star_grey);
                        star4.setImageResource(R.drawable.vpn_star_grey);
                        star5.setImageResource(R.drawable.vpn_star_grey);
                    }
                } else {
                    dismiss();
                }

            }
        });


        // The Handler was created in onCreate, so this task runs on the UI thread, where setting
        // listeners is allowed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!rated) {
                    star1.setOnClickListener(RateStarDialog.this);
                    star2.setOnClickListener(RateStarDialog.this);
                    star3.setOnClickListener(RateStarDialog.this);
                    star4.setOnClickListener(RateStarDialog.this);
                    star5.setOnClickListener(RateStarDialog.this);
                    star1.setOnTouchListener(RateStarDialog.this);
                    star2.setOnTouchListener(RateStarDialog.this);
                    star3.setOnTouchListener(RateStarDialog.this);
                    star4.setOnTouchListener(RateStarDialog.this);
                    star5.setOnTouchListener(RateStarDialog.this);
                }
            }
        }, 1400);
        star.startAnimation(animation);
    }

    public void animateFirstStar() {
        animateStar(star1, false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * For star n, fills stars 1 to n yellow and the rest grey, then animates star n with rated
     * true so the dialog closes when that animation ends. It also records n in rating. For n from
     * 1 to 4 a thanks toast is shown. For n = 5, the fivestar flag is saved and
     * AppUtils.openInPlayStore is called instead, with no toast.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_score1) {
            star1.setImageResource(R.drawable.vpn_star_yellow);
            star2.setImageResource(R.drawable.vpn_star_grey);
            star3.setImageResource(R.drawable.vpn_star_grey);
            star4.setImageResource(R.drawable.vpn_star_grey);
            star5.setImageResource(R.drawable.vpn_star_grey);
            animateStar(star1, true);
            rating = 1;
            Toast.makeText(context, R.string.rate_thanks, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.iv_score2) {
            star1.setImageResource(R.drawable.vpn_star_yellow);
            star2.setImageResource(R.drawable.vpn_star_yellow);
            star3.setImageResource(R.drawable.vpn_star_grey);
            star4.setImageResource(R.drawable.vpn_star_grey);
            star5.setImageResource(R.drawable.vpn_star_grey);
            animateStar(star2, true);
            rating = 2;
            Toast.makeText(context, R.string.rate_thanks, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.iv_score3) {
            star1.setImageResource(R.drawable.vpn_star_yellow);
            star2.setImageResource(R.drawable.vpn_star_yellow);
            star3.setImageResource(R.drawable.vpn_star_yellow);
            star4.setImageResource(R.drawable.vpn_star_grey);
            star5.setImageResource(R.drawable.vpn_star_grey);
            animateStar(star3, true);
            rating = 3;
            Toast.makeText(context, R.string.rate_thanks, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.iv_score4) {
            star1.setImageResource(R.drawable.vpn_star_yellow);
            star2.setImageResource(R.drawable.vpn_star_yellow);
            star3.setImageResource(R.drawable.vpn_star_yellow);
            star4.setImageResource(R.drawable.vpn_star_yellow);
            star5.setImageResource(R.drawable.vpn_star_grey);
            animateStar(star4, true);
            rating = 4;
            Toast.makeText(context, R.string.rate_thanks, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.iv_score5) {
            star1.setImageResource(R.drawable.vpn_star_yellow);
            star2.setImageResource(R.drawable.vpn_star_yellow);
            star3.setImageResource(R.drawable.vpn_star_yellow);
            star4.setImageResource(R.drawable.vpn_star_yellow);
            star5.setImageResource(R.drawable.vpn_star_yellow);
            animateStar(star5, true);
            rating = 5;
            // Saved before AppUtils.openInPlayStore runs, so the flag is already stored if that
            // call throws.
            AppPrefs.putBoolean2("fivestar", true);

            AppUtils.openInPlayStore();
        }
    }

    /**
     * Sizes the window to 310/360 of the display width, with height at 891/936 of that width. For
     * a 1080-pixel display the width is 1080*310/360 = 930 and the height is 930*891/936 = 885
     * after integer division. Multiplying before dividing keeps integer truncation to the final
     * step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate_star);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = display.getWidth() * 310 / 360;
        layoutParams.height = layoutParams.width * 891 / 936;
        getWindow().setAttributes(layoutParams);

        // Order matters: the handler and the bound views must exist before focus triggers
        // animateStars, and initContent needs titleView from bindViews.
        handler = new Handler();
        bindViews();
        initContent();
    }

    /**
     * Gives a fill preview: on press, stars up to the touched one turn yellow, and on release all
     * turn grey. Returning false leaves the event unconsumed, so the view still handles it and
     * fires onClick after the release. onClick then sets the final fill over the grey reset.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        int id = view.getId();
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (id == R.id.iv_score1) {
                star1.setImageResource(R.drawable.vpn_star_yellow);
                star2.setImageResource(R.drawable.vpn_star_grey);
                star3.setImageResource(R.drawable.vpn_star_grey);
                star4.setImageResource(R.drawable.vpn_star_grey);
                star5.setImageResource(R.drawable.vpn_star_grey);
            } else if (id == R.id.iv_score2) {
                star1.setImageResource(R.drawable.vpn_star_yellow);
                star2.setImageResource(R.drawable.vpn_star_yellow);
                star3.setImageResource(R.drawable.vpn_star_grey);
                star4.setImageResource(R.drawable.vpn_star_grey);
                star5.setImageResource(R.drawable.vpn_star_grey);
            } else if (id == R.id.iv_score3) {
                star1.setImageResource(R.drawable.vpn_star_yellow);
                star2.setImageResource(R.drawable.vpn_star_yellow);
                star3.setImageResource(R.drawable.vpn_star_yellow);
                star4.setImageResource(R.drawable.vpn_star_grey);
                star5.setImageResource(R.drawable.vpn_star_grey);
            } else if (id == R.id.iv_score4) {
                star1.setImageResource(R.drawable.vpn_star_yellow);
                star2.setImageResource(R.drawable.vpn_star_yellow);
                star3.setImageResource(R.drawable.vpn_star_yellow);
                star4.setImageResource(R.drawable.vpn_star_yellow);
                star5.setImageResource(R.drawable.vpn_star_grey);
            } else if (id == R.id.iv_score5) {
                star1.setImageResource(R.drawable.vpn_star_yellow);
                star2.setImageResource(R.drawable.vpn_star_yellow);
                star3.setImageResource(R.drawable.vpn_star_yellow);
                star4.setImageResource(R.drawable.vpn_star_yellow);
                star5.setImageResource(R.drawable.vpn_star_yellow);
            }
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            star1.setImageResource(R.drawable.vpn_star_grey);
            star2.setImageResource(R.drawable.vpn_star_grey);
            star3.setImageResource(R.drawable.vpn_star_grey);
            star4.setImageResource(R.drawable.vpn_star_grey);
            star5.setImageResource(R.drawable.vpn_star_grey);
        }
        return false;
    }

    /**
     * Runs on every gain of focus, so returning to the dialog restarts the chain from star 1.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            animateStars();
        }
    }
}
