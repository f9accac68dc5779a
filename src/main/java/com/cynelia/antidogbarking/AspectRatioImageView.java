package com.cynelia.antidogbarking;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio, optionally capped by a fraction of
 * a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth, matchHeight;
	private final int relativeViewId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of matchDimension selects width matching and bit 2 height matching, so a value
		// of 3 sets both.
		matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 1) == 1;
		matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 2) == 2;
		// Without a relative view id, -1 means no ancestor is used to cap the size.
		relativeViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_capAncestor, -1);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_capWidthRatio, 1f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_capHeightRatio, 1f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wm = MeasureSpec.getMode(widthMeasureSpec);
		int hm = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int pw = getPaddingLeft() + getPaddingRight();
		int ph = getPaddingTop() + getPaddingBottom();
		// Space left for content once padding is taken away; the size steps below work on this and
		// add the padding back at the end.
		double w = MeasureSpec.getSize(widthMeasureSpec) - pw;
		double h = MeasureSpec.getSize(heightMeasureSpec) - ph;

		// limit the available space to a fraction of the given ancestor's size
		if (relativeViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View p = (View) getParent();
			while (p != null) {
				if (p.getId() == relativeViewId) {
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if (lp != null) {
						// A fixed layout size wins over the measured size, since the ancestor may
						// not have been measured yet in this pass.
						int pWidth = lp.width > 0 ? lp.width : p.getMeasuredWidth();
						int pHeight = lp.height > 0 ? lp.height : p.getMeasuredHeight();
						// Example: an ancestor 400 wide with ratio 0.5 and padding 20 gives a cap
						// of 180.
						double w2 = pWidth * widthRatio - pw;
						double h2 = pHeight * heightRatio - ph;
						// The cap only ever shrinks the space, and a non-positive cap is ignored.
						if (w2 > 0 && w > w2) {
							w = w2;
						}
						if (h2 > 0 && h > h2) {
							h = h2;
						}
					}
					// The search stops at the first ancestor with the id, even if it has no layout
					// params.
					break;
				}
				p = p.getParent() instanceof View ? (View) p.getParent() : null;
			}
		}

		Drawable d = getDrawable();
		if (d != null) { // if no drawable, invoke the normal processing
			if (matchWidth && matchHeight) { // if match dimensions (ie. match your shorter side), match them
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale is taken so the image fits both sides. For example,
					// 200x100 space and a 100x100 image gives scale 1.
					double scale = Math.min(Math.abs(w / intrinsicWidth), Math.abs(h / intrinsicHeight));
					// Adding 0.5 before truncating rounds to the nearest pixel.
					width = (int) (intrinsicWidth * scale + 0.5) + pw;
					height = (int) (intrinsicHeight * scale + 0.5) + ph;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else { // if degenerate rect, invoke the normal processing
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) { // if match width only, match the width but adjust the height
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The height follows the width by the image ratio. For example, w 300 and a
					// 600x400 image give a height of 200 plus padding.
					height = (int) (0.5 + w * d.getIntrinsicHeight() / intrinsicWidth) + ph;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else { // if degenerate rect, invoke the normal processing
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) { // else if match height only, match the height but adjust the width
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// The width follows the height in the same way, and the given height spec
					// stays unchanged.
					width = (int) (0.5 + h * d.getIntrinsicWidth() / intrinsicHeight) + pw;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else { // if degenerate rect, invoke the normal processing
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else { // else fall back to normal processing
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else { // no drawable, so revert to the superclass normal implementation
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
