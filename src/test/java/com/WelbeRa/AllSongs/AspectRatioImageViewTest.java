/*
 * Measures an AspectRatioImageView inside a FrameLayout under Robolectric and checks the size it
 * picks for a 2:1 image in a fixed 400 by 1000 area.
 */
package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView measureInLayout(AttributeSet attrs, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        // The 200 by 100 intrinsic size gives the image its 2:1 ratio.
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // A MATCH_PARENT width with a WRAP_CONTENT height leaves the height for the view to
        // derive.
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(frame);
        // EXACTLY specs fix the frame at width by height.
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void heightFollowsWidth() {
        AspectRatioImageView view = measureInLayout(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "heightFromWidth").build(), 400, 1000);
        assertEquals(400, view.getMeasuredWidth());
        // Height from width: 400 wide times 100/200 gives 200.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void ancestorIdThatNoAncestorHasSetsNoLimit() {
        AspectRatioImageView view = measureInLayout(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "heightFromWidth")
                .addAttribute(R.attr.parentId, "@android:id/empty")
                .addAttribute(R.attr.widthRatio, "0.5").build(), 400, 1000);
        // The same 400 by 200 as without parentId and widthRatio: an id that no ancestor has
        // leaves the size untouched.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
