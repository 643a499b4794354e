/*
 * Builds the app's custom views inside a Robolectric activity and checks their drawing, fonts,
 * sizes, visibility states and animations through Robolectric shadows. setUp resets the app and
 * builds a fresh activity before each test, so every view gets its own context.
 */
package com.proxy.shadowsocks.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.proxy.shadowsocks.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyTypeface;

import free.vpn.unblock.proxy.sailfish.pro.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void arcViewDrawsACurvedTopAboveASolidBand() {
        ArcView arc = new ArcView(activity, null, 0);
        arc.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        assertEquals(300, arc.getMeasuredWidth());
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888));
        arc.draw(canvas);
        // The cast needs Robolectric's legacy graphics mode, because this class sets no
        // GraphicsMode; under the native mode that AppStart selects, the canvas shadow is not a
        // ShadowLegacyCanvas.
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        // The shadow records draw calls rather than pixels: one path for the curved top, and rect
        // 0 as the band, which runs from y=200 to the bottom at 500 and out to x=300, so the curve
        // has the space above y=200.
        assertEquals(1, drawn.getPathPaintHistoryCount());
        ShadowCanvas.RectPaintHistoryEvent band = drawn.getDrawnRect(0);
        assertEquals(200f, band.top, 0);
        assertEquals(300f, band.right, 0);
        assertEquals(500f, band.bottom, 0);
    }

    @Test
    public void textViewsUseTheirAssetFonts() {
        TitleTextView title = new TitleTextView(activity);
        ContentTextView content = new ContentTextView(activity);
        // The legacy typeface shadow keeps the asset path a typeface was created from as its
        // family name, so the font is identified by its file under assets.
        assertEquals("fonts/Anton-Regular.ttf", ((ShadowLegacyTypeface) shadowOf(title.getTypeface())).getFontDescription().getFamilyName());
        assertEquals("fonts/Raleway-ExtraLight.ttf", ((ShadowLegacyTypeface) shadowOf(content.getTypeface())).getFontDescription().getFamilyName());
    }

    @Test
    public void connectButtonFillsItsSquareAndShowsItsThreeStates() {
        ConnectButton button = new ConnectButton(activity);
        button.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // layout is needed as well as measure, because getWidth and getHeight come from the layout
        // pass, not from the measured size.
        button.layout(0, 0, 300, 300);
        View face = button.findViewById(R.id.connect1);
        assertEquals(300, face.getWidth());
        assertEquals(300, face.getHeight());
        button.startProgress();
        assertEquals(View.VISIBLE, button.findViewById(R.id.progress_image).getVisibility());
        button.showConnected();
        assertEquals(View.GONE, button.findViewById(R.id.progress_image).getVisibility());
        assertEquals(View.VISIBLE, button.findViewById(R.id.connect2).getVisibility());
        assertEquals(View.GONE, button.findViewById(R.id.connect1).getVisibility());
        button.showDisconnected();
        assertEquals(View.VISIBLE, button.findViewById(R.id.connect1).getVisibility());
        assertEquals(View.GONE, button.findViewById(R.id.connect2).getVisibility());
        // a failed attempt goes from the spin straight back to "Connect": the spin ends too
        button.startProgress();
        button.showDisconnected();
        assertEquals(null, button.findViewById(R.id.progress_image).getAnimation());
    }

    @Test
    public void serverRefreshViewStartsAndStopsItsRotation() {
        ServerRefreshView refresh = new ServerRefreshView(activity);
        refresh.startRefresh();
        // START_ON_FIRST_FRAME (-1) means the rotation has started and waits for its first frame;
        // Long.MIN_VALUE below is the start time Animation.cancel leaves, and getAnimation must
        // still return the animation or the check would throw.
        assertEquals(Animation.START_ON_FIRST_FRAME, refresh.getAnimation().getStartTime());
        refresh.stopRefresh();
        assertEquals(Long.MIN_VALUE, refresh.getAnimation().getStartTime());
    }

    @Test
    public void swipeLayoutLetsAListScrollUpOnlyPastItsTop() {
        SimpleSwipeRefreshLayout layout = new SimpleSwipeRefreshLayout(activity);
        ListView list = new ListView(activity);
        layout.addView(list);
        layout.setViewGroup(list);
        // setContentView attaches the layout to the activity's window so the list can be laid out.
        activity.setContentView(layout);
        assertFalse(layout.canChildScrollUp());

        String[] rows = new String[100];
        java.util.Arrays.fill(rows, "row");
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        AppTestSupport.idle(100);
        // After idle(100) some rows exist, yet a list showing its first row still cannot scroll
        // up.
        assertTrue(list.getChildCount() > 0);
        assertFalse(layout.canChildScrollUp());
        // setSelection(50) puts row 50 at the top, so rows lie above the visible area and the
        // layout reports that the child can scroll up.
        list.setSelection(50);
        AppTestSupport.idle(100);
        assertTrue(layout.canChildScrollUp());
    }
}
