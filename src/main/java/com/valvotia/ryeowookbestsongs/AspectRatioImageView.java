package com.valvotia.ryeowookbestsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself to the drawable's aspect ratio, and can cap that size at a fraction of a chosen
 * ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	/** Whether the drawable's aspect ratio is applied from the width and/or from the height */
    private final boolean useWidthRatio, useHeightRatio;
    
    /** Resource ID of the ancestor view whose size limits this view */
    private final int parentViewId;
    
    /** Max portion of the parent's width this view may take up */
    private final double widthRatio;
    
    /** Max portion of the parent's height this view may take up */
    private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		final TypedArray styledAttrs = context.obtainStyledAttributes(
				attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x01 turns on width-driven sizing and bit 0x02 height-driven sizing; with both set,
		// the drawable is fitted inside both dimensions.
		useWidthRatio = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 0x01) == 0x01;
		useHeightRatio = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 0x02) == 0x02;
		parentViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		styledAttrs.recycle();
	}
	
	@Override
	protected void onMeasure(final int specWidth, final int specHeight)
	{
		final int widthMode = MeasureSpec.getMode(specWidth);
		final int heightMode = MeasureSpec.getMode(specHeight);
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();
		// The content size: the spec size with the padding taken off.
		double contentWidth = MeasureSpec.getSize(specWidth) - paddingX;
		double contentHeight = MeasureSpec.getSize(specHeight) - paddingY;
		// With both ratios at 1.0 the cap can never shrink anything, so the ancestor search is
		// skipped.
		if ((parentViewId != View.NO_ID)
						&& (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View v = (View) getParent();
			while (v != null) {
				if (v.getId() == parentViewId) {
					ViewGroup.LayoutParams p = v.getLayoutParams();
					if (p != null) {
						// A fixed layout size wins; otherwise the ancestor's measured size is
						// used, which may come from an earlier pass.
						final int parentWidth = (p.width > 0) ? p.width
													: v.getMeasuredWidth();
						final int parentHeight = (p.height > 0) ? p.height
													: v.getMeasuredHeight();
						// For example, a parent of 1000 px, a ratio of 0.5 and padding of 20 give
						// a cap of 480.
						double maxWidth = (parentWidth * widthRatio) - paddingX;
						double maxHeight = (parentHeight * heightRatio) - paddingY;
						// The cap only ever shrinks the size, and a cap of zero or less is
						// ignored.
						if ((maxWidth > 0) && (contentWidth > maxWidth))
								contentWidth = maxWidth;
						if ((maxHeight > 0) && (contentHeight > maxHeight))
								contentHeight = maxHeight;
					}
					// Only the nearest ancestor with the id is used.
					break;
				}
				v = (View) v.getParent();
			}
		}

		final Drawable d = getDrawable();
		
		if (d != null)
		{
			if (useWidthRatio && useHeightRatio)
			{
				double factor;
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				if ((dw > 0) && (dh > 0))
				{
					// The smaller scale keeps both sides in bounds: content of 300x300 and a
					// drawable of 200x100 give factors 1.5 and 3, so the result is 300x150 plus
					// padding. A side left open (UNSPECIFIED, as in a list) sets no bound.
					factor = (heightMode == MeasureSpec.UNSPECIFIED) ? Math.abs(contentWidth / dw)
							: (widthMode == MeasureSpec.UNSPECIFIED) ? Math.abs(contentHeight / dh)
							: Math.min(Math.abs(contentWidth / dw),
							Math.abs(contentHeight / dh));
					// Adding 0.5 before the cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (dw * factor + 0.5) + paddingX,
							MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(int) (dh * factor + 0.5) + paddingY,
								MeasureSpec.EXACTLY));
				} else
					super.onMeasure(specWidth, specHeight);
				
			} else if (useWidthRatio) {
				
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				if (dw > 0)
				{
					// The width is taken as given, within the ancestor's cap, and the height
					// follows it: a width of 300 with a 200x100 drawable gives a height of 150
					// plus padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) contentWidth + paddingX, widthMode),
						MeasureSpec.makeMeasureSpec(
							(int) (contentWidth * dh / dw + 0.5) + paddingY,
							MeasureSpec.EXACTLY));						
				} else
					super.onMeasure(specWidth, specHeight);
				
			} else if (useHeightRatio) {
				
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				if (dh > 0)
				{
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
								(int) (contentHeight * dw / dh + 0.5) + paddingX,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) contentHeight + paddingY, heightMode));						
				} else
					super.onMeasure(specWidth, specHeight);	
				
			} else {
				
				super.onMeasure(specWidth, specHeight);
				
			}
		} else
			super.onMeasure(specWidth, specHeight);
	}
}
