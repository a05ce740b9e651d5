/*
 * A Robolectric test that builds an AspectRatioImageView with width and height ratios tied to a
 * named ancestor, measures it under a loose limit and checks that its size scales to those bounds.
 */
package com.quaririo.kicauburungmasteran;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void measuresToItsRatioBoundedByTheNamedAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        // This id matches the view's ancestorId attribute, so this layout is the named ancestor.
        ancestor.setId(R.id.toolbar);
        // The 400 by 300 size is the one the ratios are applied to in the expected values.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        // An extra layer between the view and the ancestor, so the named ancestor is not the
        // view's direct parent.
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);

        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.fit, "width|height")
                        .addAttribute(R.attr.widthRatio, "0.5")
                        .addAttribute(R.attr.heightRatio, "0.2")
                        .addAttribute(R.attr.ancestorId, "@id/toolbar")
                        .build());
        ShapeDrawable drawable = new ShapeDrawable();
        // The drawable is 2:1, so the height bound, not the width bound, limits the scale.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        middle.addView(view);

        // At 1000 the limit is larger than either bound, so the expected size comes from the
        // ratios rather than from the spec.
        int atMost = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(atMost, atMost);

        // Bounds 400 * 0.5 = 200 wide and 300 * 0.2 = 60 high: the 200x100 drawable scales by
        // min(1, 0.6) to 120x60.
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(60, view.getMeasuredHeight());
    }
}
