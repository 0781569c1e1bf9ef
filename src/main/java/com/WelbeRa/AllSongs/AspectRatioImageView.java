/*
 * An ImageView that sizes itself from its drawable's proportions, using a mode, an ancestor id and
 * two ratios read from XML attributes. onMeasure first narrows the available space to a fraction
 * of a chosen ancestor's size, then derives one or both dimensions from the drawable's intrinsic
 * size. The result goes to ImageView's own measurement as EXACTLY specs. With no drawable, no mode
 * bit set, or no usable intrinsic size, the incoming specs pass through unchanged.
 */
package com.WelbeRa.AllSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

   private final boolean scaleHeightByWidth;
   private final boolean scaleWidthByHeight;
   private final int parentViewId;
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      // The attributes are read with defStyle as the default style attribute, and the TypedArray
      // must be recycled once all values are copied into the final fields.
      TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.AspectRatioImageView, defStyle, 0);

      // Bit 1 of aspectMode derives the height from the width, and bit 2 derives the width from
      // the height. With both bits set, the image is fitted inside both limits.
      this.scaleHeightByWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
      this.scaleWidthByHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
      // NO_ID means no ancestor limit is applied.
      this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
      // Both ratios default to 1.0, and the ancestor limit is applied only when at least one of
      // them differs from 1.0.
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

      a.recycle();
   }

   @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int padding = getPaddingLeft() + getPaddingRight();
      int vPadding = getPaddingTop() + getPaddingBottom();

      // Limits are content sizes with padding removed. For example, a 500 px spec with 20 px left
      // and right padding gives maxWidth 460.
      double maxWidth = MeasureSpec.getSize( widthMeasureSpec ) - padding;
      double maxHeight = MeasureSpec.getSize( heightMeasureSpec ) - vPadding;
      double width = -1.0;
      double height = -1.0;

      // Limits the available size to the width ratio and height ratio of the ancestor view with the given id
      if (parentViewId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
         ViewParent ancestor = getParent();

         // Walks up the parent chain until the first ancestor with the requested id, stopping when
         // a parent is no longer a View.
         while (ancestor instanceof View) {
            View ancestorView = ((View) ancestor);
            if (ancestorView.getId() == parentViewId) {
               ViewGroup.LayoutParams params = ancestorView.getLayoutParams();

               if (params != null) {
                  // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
                  // negative, so the ancestor's last measured width is used. For example, measured
                  // 1000 × widthRatio 0.5 − 40 padding gives 460.
                  width = (params.width > 0) ? params.width : ancestorView.getMeasuredWidth();
                  width *= widthRatio;
                  width -= padding;

                  height = (params.height > 0) ? params.height : ancestorView.getMeasuredHeight();
                  height *= heightRatio;
                  height -= vPadding;

                  // The ancestor size can only tighten the limits, never widen them, and
                  // non-positive results are ignored.
                  if (width > 0 && maxWidth > width) maxWidth = width;
                  if (height > 0 && maxHeight > height) maxHeight = height;
               }

               break;
            }
            ancestor = ancestorView.getParent();
         }
      }

      Drawable image = getDrawable();

      if (image != null) {
         if (scaleHeightByWidth && scaleWidthByHeight) {
            width = image.getIntrinsicWidth();
            height = image.getIntrinsicHeight();

            // Drawables without an intrinsic size report -1, so they skip scaling and fall through
            // to the unchanged specs.
            if (width > 0 && height > 0) {
               double widthScale = Math.abs(maxWidth / width);
               double heightScale = Math.abs(maxHeight / height);
               // The smaller scale keeps the image inside both limits. For example, a 200×100
               // drawable in 460×400 gives scales 2.3 and 4, so scale 2.3 and a size of 460×230.
               double scale = Math.min(widthScale, heightScale);

               width = (int) (width * scale + 0.5);
               height = (int) (height * scale + 0.5);

               widthMeasureSpec  = MeasureSpec.makeMeasureSpec( (int) width + padding, MeasureSpec.EXACTLY);
               heightMeasureSpec = MeasureSpec.makeMeasureSpec( (int) height + vPadding, MeasureSpec.EXACTLY);
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
         } else if (scaleHeightByWidth) {
            width = image.getIntrinsicWidth();
            if (width > 0) {
               height = image.getIntrinsicHeight();
               // Height = intrinsic height × maxWidth ÷ intrinsic width. For example, 100 × 460 ÷
               // 200 = 230, rounded by +0.5; the width spec is left as given.
               height *= maxWidth;
               height /= width;

               heightMeasureSpec = MeasureSpec.makeMeasureSpec( (int) (height + 0.5) + vPadding, MeasureSpec.EXACTLY);

               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
         } else if (scaleWidthByHeight) {
            height = image.getIntrinsicHeight();
            if (height > 0) {
               width = image.getIntrinsicWidth();
               // Mirror of the branch above: width = intrinsic width × maxHeight ÷ intrinsic
               // height, and only the width spec is replaced.
               width *= maxHeight;
               width /= height;

               widthMeasureSpec  = MeasureSpec.makeMeasureSpec( (int) (width + 0.5) + padding, MeasureSpec.EXACTLY);

               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
         }
      }

      // No image or no scaling requested
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

}
