/*
 * Measures an ImageView so that its drawable keeps its intrinsic aspect ratio. The constructor
 * reads the adjust mask, an optional ancestor id and two ratios from XML attributes. onMeasure
 * subtracts padding from the incoming spec sizes and may cap that box by the named ancestor's size
 * times the ratios. It then hands ImageView EXACTLY specs derived from the drawable. With no
 * drawable, no flag set, or a non-positive intrinsic size where one is needed, the unchanged specs
 * are passed on instead.
 */
package com.mivorio.dev450419.app822831;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 means no ancestor is consulted; otherwise this is the id of the ancestor whose size caps
	 * the available box.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's size, default 1.0; the ancestor is looked up only when at least
	 * one of them differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Read attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask: bit 1 lets width drive height, bit 2 lets height drive width,
		// and both together fit the drawable inside the available box.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// get the measure specs
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Get the padding. Subtract this from the maximum height and width.
		double maxWidth = widthSize - (getPaddingLeft() + getPaddingRight());
		double maxHeight = heightSize - (getPaddingTop() + getPaddingBottom());

		// Optionally scale max height and width by multipliers from a parent
		// view.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {
						double parentWidth = -1;
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the measured width is used instead.
						// Example: width 600, widthRatio 0.5 and horizontal padding 20 give 280.
						if (layoutParams.width > 0)
							parentWidth = layoutParams.width * widthRatio - (getPaddingLeft() + getPaddingRight());
						else
							parentWidth = parent.getMeasuredWidth() * widthRatio - (getPaddingLeft() + getPaddingRight());

						double parentHeight = -1;
						if (layoutParams.height > 0)
							parentHeight = layoutParams.height * heightRatio - (getPaddingTop() + getPaddingBottom());
						else
							parentHeight = parent.getMeasuredHeight() * heightRatio - (getPaddingTop() + getPaddingBottom());

						// The ancestor can only shrink the box, and a non-positive result, such as
						// from an ancestor not yet measured, is ignored.
						if (parentWidth > 0 && maxWidth > parentWidth)
							maxWidth = parentWidth;
						if (parentHeight > 0 && maxHeight > parentHeight)
							maxHeight = parentHeight;
					}
					break;
				}
				// Only the nearest ancestor with the id is used; the walk ends when the next
				// parent is not a View, such as at the root of the hierarchy.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		// Get the drawable
		Drawable d = getDrawable();

		if (d != null) {
			if (adjustWidth && adjustHeight) {
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// Fits the drawable inside the box using the smaller of the two scales.
					// Example: box 300x400 and drawable 100x50 give min(3, 8) = 3, so the content
					// becomes 300x150.
					final double scale = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back because the spec size includes it.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + (scale * dw)) + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (0.5 + (scale * dh)) + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					// Height follows width while the width spec is kept: box width 300 and
					// drawable 100x50 give a content height of 300*50/100 = 150, plus vertical
					// padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) (0.5 + maxWidth * d.getIntrinsicHeight() / dw) + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					// Width follows height in the same way, keeping the incoming height spec.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * d.getIntrinsicWidth() / dh) + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
