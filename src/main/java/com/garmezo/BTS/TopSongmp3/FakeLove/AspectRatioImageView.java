/*
 * Measures an ImageView so its content box keeps the drawable's intrinsic aspect ratio. The
 * constructor reads an adjust bitmask, an optional ancestor id and two ratios from XML. onMeasure
 * first shrinks the available content size to a fraction of that ancestor's size. Then, depending
 * on the bits, it fits both sides, derives the height from the width, or derives the width from
 * the height, and passes exact specs to ImageView.onMeasure. With no drawable, no bits, or a
 * non-positive intrinsic size on a side the formula divides by, ImageView measures with the
 * original specs.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the drawable's aspect ratio, optionally capped by a scaled ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    // Flag bit 1: derive the height from the width using the drawable's aspect ratio.
    private final boolean adjustWidthToHeight;
    // Flag bit 2: derive the width from the height using the drawable's aspect ratio.
    private final boolean adjustHeightToWidth;

    // Id of the ancestor view whose scaled size caps this view's size, or -1 for none.
    private final int parentViewId;
    // Fraction of the ancestor's width used as the maximum width.
    private final double widthRatio;
    // Fraction of the ancestor's height used as the maximum height.
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit values combine: an adjust value of 3 sets both flags, and 0 (the default) leaves
        // ImageView measuring alone.
        adjustWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // Defaults to View.NO_ID, which turns the ancestor cap off.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        // The limits start as the spec sizes minus padding, which is the space for the drawable
        // itself, whatever the spec mode.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // Ratios of 1.0 on both sides skip the ancestor walk entirely.
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Climbs the parent chain and stops at the first ancestor whose id matches.
            for (View parentView = (View) getParent(); parentView != null; parentView = (View) parentView.getParent()) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams pLayoutParams = parentView.getLayoutParams();
                    if (pLayoutParams != null) {
                        // A positive layout width is used directly, while match_parent or
                        // wrap_content (negative values) fall back to the ancestor's last measured
                        // width. Example: width 1000, widthRatio 0.5 and padding 20 give a cap of
                        // 480.
                        double parentWidth = pLayoutParams.width > 0 ? pLayoutParams.width : parentView.getMeasuredWidth();
                        double parentMaxWidth = (parentWidth * widthRatio) - widthPadding;
                        double parentMaxHeight;
                        if (pLayoutParams.height > 0) {
                            double parentHeight = pLayoutParams.height;
                            parentMaxHeight = (parentHeight * heightRatio) - heightPadding;
                        } else {
                            double parentHeight = parentView.getMeasuredHeight();
                            parentMaxHeight = (parentHeight * heightRatio) - heightPadding;
                        }
                        // The cap only ever shrinks a limit, and it is ignored when it comes out
                        // zero or negative.
                        if (parentMaxWidth > 0.0 && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0.0 && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                    }
                    // Stops after the matching ancestor even if that ancestor had no layout
                    // params.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        double scale;
        double preferredWidth;
        double preferredHeight;
        if (drawable != null) {
            double drawableWidth;
            if (adjustWidthToHeight && adjustHeightToWidth) {
                drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth <= 0.0 || drawableHeight <= 0.0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Both sides fit inside the limits using the smaller scale. Example: limits
                // 300x400 and a 200x100 drawable give scale min(1.5, 4) = 1.5 and a 300x150
                // content size.
                scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
                widthMeasureSize = ((int) ((drawableWidth * scale) + 0.5d)) + widthPadding;
                heightMeasureSize = ((int) ((drawableHeight * scale) + 0.5d)) + heightPadding;
                // The computed size is forced. Adding 0.5
                // rounds to the nearest pixel.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthMeasureSize, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMeasureSize, MeasureSpec.EXACTLY);
            } else if (adjustWidthToHeight && !adjustHeightToWidth) {
                preferredWidth = drawable.getIntrinsicWidth();
                preferredHeight = drawable.getIntrinsicHeight();
                if (preferredWidth <= 0.0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Height follows the width limit. Example: width limit 300 and a 200x100 drawable
                // give 300*100/200 = 150 plus vertical padding, while the width spec passes
                // through unchanged.
                heightMeasureSize = ((int) (((maxWidth * preferredHeight) / preferredWidth) + 0.5d)) + heightPadding;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMeasureSize, MeasureSpec.EXACTLY);
            } else if (adjustWidthToHeight || !adjustHeightToWidth) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else {
                preferredWidth = drawable.getIntrinsicWidth();
                preferredHeight = drawable.getIntrinsicHeight();
                if (preferredHeight <= 0.0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Width follows the height limit. Example: height limit 400 and a 200x100 drawable
                // give 400*200/100 = 800 plus horizontal padding, even if that exceeds the width
                // limit.
                widthMeasureSize = ((int) (((maxHeight * preferredWidth) / preferredHeight) + 0.5d)) + widthPadding;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthMeasureSize, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
