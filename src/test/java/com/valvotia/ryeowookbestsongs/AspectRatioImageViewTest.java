/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 drawable for each aspect
 * attribute. Each test builds the view from an attribute set, measures it with exact or open
 * specs, and reads back the measured size. The last test puts the view two levels under an
 * ancestor with the recycler id, so the ratio cap has an ancestor to work from.
 */
package com.valvotia.ryeowookbestsongs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView built from its declared attributes, with a 200x100 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every view gets a fresh drawable whose intrinsic size is 200x100. The expected sizes
     * therefore keep a 2:1 width-to-height ratio.
     */
    private AspectRatioImageView view(AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /**
     * An unspecified spec of size 0 leaves that side open, so the view has to derive it from the
     * other side.
     */
    private static final int ANY = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    @Test
    public void widthDrivenTakesTheHeightFromTheWidth() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, "width"));
        view.measure(exactly(300), ANY);
        assertEquals(300, view.getMeasuredWidth());
        // A width of 300 at 2:1 gives 300 * 100 / 200 = 150 high.
        assertEquals(150, view.getMeasuredHeight());
        // fitted inside both, in a list that leaves the height open: the width decides
        view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, "width|height"));
        view.measure(exactly(300), ANY);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightDrivenTakesTheWidthFromTheHeight() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, "height"));
        view.measure(ANY, exactly(120));
        // A height of 120 at 2:1 gives 120 * 200 / 100 = 240 wide.
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void ratioCapKeepsItWithinThatFractionOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(800, 800));
        // middle sits between the ancestor and the view, so the ancestor named by parentId is not
        // the view's direct parent.
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle);
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.25"));
        middle.addView(view);
        view.measure(exactly(800), exactly(800));
        // A widthRatio of 0.25 against the 800-pixel ancestor caps the width at 200, although both
        // specs offered 800. The 2:1 drawable then gives 100 high.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // width-driven: the capped width is the width, and the height follows it
        AspectRatioImageView widthDriven = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, "width")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.25"));
        middle.addView(widthDriven);
        widthDriven.measure(exactly(800), ANY);
        assertEquals(200, widthDriven.getMeasuredWidth());
        // Here the width spec offered 800 and the height was open, yet the width is still capped
        // to 200 and the height follows as 100.
        assertEquals(100, widthDriven.getMeasuredHeight());
    }
}
