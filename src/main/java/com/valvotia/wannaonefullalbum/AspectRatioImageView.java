/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the styled
 * attributes once into final fields. onMeasure then turns the incoming measure specs, minus
 * padding, into a width and a height constraint, and may shrink them to a fraction of a named
 * ancestor's size. It then replaces one or both specs with EXACTLY sizes scaled from the drawable.
 * When the drawable is missing, has no positive intrinsic size on a needed axis, or no fit axis is
 * set, measuring falls back to the unchanged specs.
 */
package com.valvotia.wannaonefullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitHeight;
    private final boolean fitWidth;
    /**
     * Fractions of the ancestor's size used in onMeasure; both default to 1, and when both are 1
     * the ancestor is not searched at all.
     */
    private final double heightRatio;
    /**
     * Resource id of the ancestor used for limiting; -1 when the attribute is absent, which turns
     * the search off.
     */
    private final int relativeToId;
    private final double widthRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defaultStyle) {
        super(context, attrs, defaultStyle);
        // The TypedArray merges attrs with the given default style and must be recycled after the
        // last read, as done below.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // fitTo holds the axes to scale to fit: bit 1 for width, bit 2 for height.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 1) == 1;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 2) == 2;
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int origWidthMeasureSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int origHeightMeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int origWidthMeasureSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int origHeightMeasureSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Constraints start as the spec sizes minus padding. The spec mode is not consulted, so
        // under UNSPECIFIED the size passed by the parent is still used, and a constraint turns
        // negative when padding exceeds the size.
        double constraintWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double constraintHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if ((relativeToId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
            ViewParent p = getParent();
            // Search through the view hierarchy to find the view we are relative to.
            while (p instanceof View) {
                final View v = (View) p;
                if (v.getId() == relativeToId) {
                    final ViewGroup.LayoutParams params = v.getLayoutParams();
                    // Limit the constraints to a fraction of that view's size
                    double lpWidth = 0;
                    double lpHeight = 0;
                    if (params != null) {
                        // A positive layout size is a fixed dimension. MATCH_PARENT, WRAP_CONTENT
                        // and zero are not positive, so the ancestor's last measured size is used
                        // instead, which is zero before its first measure.
                        if (params.width > 0) {
                            lpWidth = params.width;
                        } else {
                            lpWidth = v.getMeasuredWidth();
                        }
                        // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives 1000 * 0.5 - 20 = 480.
                        lpWidth *= widthRatio;
                        lpWidth -= horizontalPadding;
                        if (params.height > 0) {
                            lpHeight = params.height;
                        } else {
                            lpHeight = v.getMeasuredHeight();
                        }
                        lpHeight *= heightRatio;
                        lpHeight -= verticalPadding;
                        // The ancestor limit only ever tightens a constraint, and a non-positive
                        // limit is ignored, so an unmeasured ancestor leaves the spec-based
                        // constraint in place.
                        if ((lpWidth > 0) && (constraintWidth > lpWidth)) {
                            constraintWidth = lpWidth;
                        }
                        if ((lpHeight > 0) && (constraintHeight > lpHeight)) {
                            constraintHeight = lpHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used; if none matches, the loop
                    // ends once getParent returns something that is not a View, and the
                    // constraints stay as they were.
                    break;
                } else {
                    p = v.getParent();
                }
            }
        }
        final Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                final double drawableWidth = d.getIntrinsicWidth();
                final double drawableHeight = d.getIntrinsicHeight();
                // Drawables with no intrinsic size, such as a plain colour, report -1, so scaling
                // is skipped and the specs pass through.
                if ((drawableWidth <= 0) || (drawableHeight <= 0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Math.abs keeps the scale positive when a constraint has gone negative. The
                    // smaller scale makes the image fit inside both constraints: a 100 x 50
                    // drawable in 300 x 400 gives scales 3 and 8, so factor 3 and a 300 x 150
                    // content size.
                    final double widthScale = Math.abs(constraintWidth / drawableWidth);
                    final double heightScale = Math.abs(constraintHeight / drawableHeight);
                    final double scalingFactor = Math.min(widthScale, heightScale);
                    // Adding .5 before the int cast rounds to the nearest pixel; padding is added
                    // back because an EXACTLY size includes it.
                    final int width = (int) ((drawableWidth * scalingFactor) + .5) + horizontalPadding;
                    final int height = (int) ((drawableHeight * scalingFactor) + .5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
            } else if (fitWidth) {
                final double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // The width spec is kept and the height follows the ratio: constraintWidth 300
                    // with a 100 x 50 drawable gives (int)(0.5 + 300 * 50 / 100) = 150, plus
                    // vertical padding.
                    final int height = (int) ((0.5 + (constraintWidth * d.getIntrinsicHeight()) / drawableWidth)) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
            } else if (fitHeight) {
                final double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Mirror of the width case: constraintHeight 200 with a 100 x 50 drawable
                    // gives a width of 400 plus horizontal padding, while the height spec passes
                    // through unchanged.
                    final int width = (int) (0.5 + (constraintHeight * d.getIntrinsicWidth()) / drawableHeight)
                        + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
