/*
 * Tests AspectRatioImageView's measuring, with attributes built as a layout would supply them.
 * Each view draws a 600x400 image, and that 3:2 ratio drives every expected size.
 */
package com.cynelia.antidogbarking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView declared with its attributes and measured over a 600x400 image. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private AspectRatioImageView view(AttributeSetBuilder attrs) {
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(600);
		image.setIntrinsicHeight(400);
		view.setImageDrawable(image);
		return view;
	}

	/**
	 * An EXACTLY spec fixes that side; the view works out the other from the image.
	 */
	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void matchedWidthGivesTheImagesHeight() {
		AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.matchDimension, "width"));
		// Height is UNSPECIFIED, so it follows the width: 300 * 400 / 600 = 200.
		view.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void ancestorCapsTheSizeAndAMissingOneCapsNothing() {
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.matchDimension, "width|height")
				.addAttribute(R.attr.capAncestor, "@android:id/content")
				.addAttribute(R.attr.capWidthRatio, "0.5"));
		// 10 on the left plus 10 on the right is the 20 the cap subtracts.
		view.setPadding(10, 0, 10, 0);
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(android.R.id.content);
		// The ancestor is not measured in this test; its width of 400 is given only through these
		// layout params.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
		ancestor.addView(view);
		view.measure(exactly(1000), exactly(1000));
		// content capped at 400 * 0.5 - 20 = 180 wide, and 120 high by the image's ratio
		assertEquals(180 + 20, view.getMeasuredWidth());
		assertEquals(120, view.getMeasuredHeight());

		// No ancestor has the id: the walk ends at the window's root, and nothing caps the view.
		AspectRatioImageView uncapped = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.matchDimension, "width|height")
				.addAttribute(R.attr.capAncestor, "@android:id/button1")
				.addAttribute(R.attr.capWidthRatio, "0.5"));
		// Placed in an activity so its parent chain runs up to a real window root, and no view on
		// it has the button1 id.
		Robolectric.setupActivity(Activity.class).setContentView(uncapped);
		uncapped.measure(exactly(1000), exactly(1000));
		// With no cap, the exact 1000 spec stands.
		assertEquals(1000, uncapped.getMeasuredWidth());
	}
}
