/*
 * Sizes an ImageView to the aspect ratio of its drawable. The constructor reads the fit flags, an
 * ancestor view id and two ratios from styled attributes, and onMeasure uses them on every layout
 * pass. onMeasure starts from the measured size minus padding, and may shrink that bound to a
 * fraction of a named ancestor's size. It then scales the drawable to fit both bounds, or derives
 * height from width, or width from height. In every other case it falls back to normal ImageView
 * measuring.
 */
package com.quaririo.kicauburungmasteran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A view for displaying scaled images
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;


	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// index 0: fit direction flags (1 = width, 2 = height)
		fitWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		// A fit value of 3 sets both bits, so both fitWidth and fitHeight are true.
		fitHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);

		// index 2: id of the ancestor view to fit into
		parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);

		// index 3: width ratio, index 1: height ratio
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// The TypedArray must be recycled only after all the reads above, since values cannot be
		// read from it afterwards.
		typedArray.recycle();
	}


	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// The ancestor search is skipped when no id is set or when both ratios are 1.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parentView = null;

			// Walk up hierarchy until we find the specified ancestor view
			ViewParent parent = this.getParent();
			// The walk stops at the first parent that is not a View; if no id matches, parentView
			// stays null and the bounds are kept.
			while (parent instanceof View) {
				if (((View) parent).getId() == parentId) {
					parentView = (View) parent;
					break;
				}

				parent = parent.getParent();
			}

			if (parentView != null) {
				ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
				if (parentLayoutParams != null) {
					// A positive explicit layout width is used first; MATCH_PARENT and
					// WRAP_CONTENT are negative, so the ancestor's measured width is used instead.
					int maxParentWidth = (parentLayoutParams.width > 0 ? parentLayoutParams.width : parentView.getMeasuredWidth());
					double newWidth = maxParentWidth * widthRatio - paddingHorizontal;

					int maxParentHeight = (parentLayoutParams.height > 0 ? parentLayoutParams.height : parentView.getMeasuredHeight());
					double newHeight = maxParentHeight * heightRatio - paddingVertical;

					// The ancestor bound only ever shrinks the space. A result of zero or less,
					// such as from an unmeasured ancestor, is ignored.
					if (newWidth > 0 && maxWidth > newWidth) maxWidth = newWidth;
					if (newHeight > 0 && maxHeight > newHeight) maxHeight = newHeight;
				}
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (fitWidth && fitHeight) {
			final double dWidth = drawable.getIntrinsicWidth() + 0d;
			final double dHeight = drawable.getIntrinsicHeight() + 0d;

			// Uniform scaling needs both intrinsic dimensions, so a drawable reporting -1 falls
			// back to default measuring.
			if (dWidth <= 0 || dHeight <= 0) {
				// dimensions are undefined, either missing or empty drawable
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// The smaller scale keeps the image inside both bounds. For a 300x400 space and a
				// 100x50 drawable, min(3, 8) = 3, giving 300x150 before padding.
				double ratio = Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight / dHeight));
				// Adding 0.5 before the int cast rounds to the nearest pixel; for example 149.6
				// becomes 150.
				int newWidth = (int) (dWidth * ratio + 0.5) + paddingHorizontal;
				int newHeight = (int) (dHeight * ratio + 0.5) + paddingVertical;
				super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
			}

		} else if (fitWidth) {
			final double dWidth = drawable.getIntrinsicWidth() + 0d;
			final double dHeight = drawable.getIntrinsicHeight() + 0d;

			if (dWidth <= 0) {
				// dimension is undefined, either missing or empty drawable
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// For a 300-wide space and a 200x100 drawable, the height is 300*100/200 = 150
				// plus vertical padding. The width spec is passed on unchanged.
				int newHeight = (int) (maxWidth * dHeight / dWidth + 0.5) + paddingVertical;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
			}

		} else if (fitHeight) {
			final double dWidth = drawable.getIntrinsicWidth() + 0d;
			final double dHeight = drawable.getIntrinsicHeight() + 0d;

			if (dHeight <= 0) {
				// dimension is undefined, either missing or empty drawable
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// This mirrors the width case: the height bound drives the width, and the height
				// spec is kept.
				int newWidth = (int) (maxHeight * dWidth / dHeight + 0.5) + paddingHorizontal;
				super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		}
	}


}
