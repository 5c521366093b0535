/*
 * Checks how AspectRatioImageView sizes itself around a 150x100 image (ratio 3:2) under its
 * constrain, relatedView and ratio attributes. Each test builds a fresh view with measure() and
 * reads back the measured width and height.
 */
package com.P.Squaremusic.sansinternet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/** Inflates the view from attrs into a 400x300 parent (id android:list) shown by an activity,
	 * with a 150x100 image, measures it and returns {width, height}. */
	private static int[] measure(AttributeSetBuilder attrs, int widthSpec, int heightSpec) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity);
		// relatedView "@android:id/list" in the tests resolves to this parent, the only view
		// carrying that id.
		parent.setId(android.R.id.list);
		activity.setContentView(parent, new FrameLayout.LayoutParams(400, 300));
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(150);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		parent.addView(view);
		view.measure(widthSpec, heightSpec);
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	private static AttributeSetBuilder attrs(String constrain) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, constrain);
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	/**
	 * A loose upper bound, so the constrained side and the image ratio alone decide the free side.
	 */
	private static final int ANY = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

	@Test
	public void widthConstrainedHeightFollowsImageRatio() {
		// A width of exactly 300 keeps the 3:2 ratio: 300 * 100 / 150 = 200.
		assertEquals(200, measure(attrs("width"), exactly(300), ANY)[1]);
	}

	@Test
	public void heightConstrainedWidthFollowsImageRatio() {
		// A height of exactly 200 gives 200 * 150 / 100 = 300.
		assertEquals(300, measure(attrs("height"), ANY, exactly(200))[0]);
	}

	@Test
	public void bothConstrainedFitsHalfOfRelatedAncestor() {
		// cap 200x75 of the 400x300 parent: a 150x100 image scales by 3/4
		int[] size = measure(attrs("width|height").addAttribute(R.attr.relatedView, "@android:id/list")
			.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25"), ANY, ANY);
		// Width allows 200 / 150 ≈ 1.33 and height allows 75 / 100 = 0.75; the smaller scale wins,
		// so 150 * 0.75 = 112.5 is expected as 113.
		assertEquals(113, size[0]);
		assertEquals(75, size[1]);
	}

	@Test
	public void relatedIdOfNoAncestorLeavesSizeUncapped() {
		// No ancestor has android:id/empty, so nothing caps the size and the plain width rule
		// gives 300x200.
		int[] size = measure(attrs("width").addAttribute(R.attr.relatedView, "@android:id/empty")
			.addAttribute(R.attr.widthRatio, "0.5"), exactly(300), ANY);
		assertEquals(300, size[0]);
		assertEquals(200, size[1]);
	}
}
