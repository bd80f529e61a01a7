/*
 * Tests AspectRatioImageView's measuring with a 200 by 100 bitmap, so the expected height is half
 * the measured width. Each test builds a LinearLayout frame, adds the view to it through inflate,
 * and measures the view directly with an exact width and an at-most height. The frame is never
 * measured itself; its id and its layout-params width decide whether a cap applies.
 */
package com.mivorio.dev450419.app822831;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The README's layout: width drives height, capped by half the width of the frame. */
    private AspectRatioImageView inflate(LinearLayout frame) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "1.0")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        frame.addView(view);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST lets the view pick any height up to the given one, so the asserted height is the
        // view's own choice based on its width.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void keepsTheDrawablesAspectRatio() {
        LinearLayout frame = new LinearLayout(context);
        frame.setId(R.id.recycler);
        frame.setLayoutParams(new LinearLayout.LayoutParams(600, 1000));
        AspectRatioImageView view = inflate(frame);

        // The cap is half of 600, which is 300, so the full 300 width stays and the 2:1 bitmap
        // gives a height of 150.
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void theAncestorCapsTheSize() {
        LinearLayout frame = new LinearLayout(context);
        frame.setId(R.id.recycler);
        frame.setLayoutParams(new LinearLayout.LayoutParams(300, 1000));
        AspectRatioImageView view = inflate(frame);

        // Half the 300 px frame caps the width at 150, so the height is 75, not 200.
        measure(view, 400, 1000);
        assertEquals(75, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorNotInTheWindowLeavesTheSizeUncapped() {
        // Unlike the other tests, this frame gets no id and is attached to a real window, so the
        // walk up the ancestors can reach the window's root.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout frame = new LinearLayout(activity);
        AspectRatioImageView view = inflate(frame);
        activity.setContentView(frame);

        // The walk reaches the window's root without finding the frame's id.
        measure(view, 400, 1000);
        // With no cap, the 400 width is kept and the 2:1 bitmap gives a height of 200.
        assertEquals(200, view.getMeasuredHeight());
    }
}
