/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio within the space its parent
 * offers. Layout attributes choose whether the width, the height or both are derived from the
 * drawable. They can also name an ancestor view whose size, scaled by a width and a height ratio,
 * caps that space. onMeasure first works out the available content box, then picks one sizing case
 * and hands exact specs to ImageView.onMeasure. Any case it cannot compute falls back to the
 * incoming specs.
 */
package com.P.Squaremusic.sansinternet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  private final boolean constrainWidth;
  private final boolean constrainHeight;
  private final int relatedViewId;
  private final double widthRatio;
  private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // The flags are a bitmask where 0x01 derives the width and 0x02 the height, so 3 sets both; a
    // missing related view reads as -1 and missing ratios read as 1.
    TypedArray arr =
      context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);
    // attribute indices: 0 constraint flags, 1 height ratio, 2 related view, 3 width ratio
    constrainWidth = (arr.getInt(0, 0) & 0x01) == 0x01;
    constrainHeight = (arr.getInt(0, 0) & 0x02) == 0x02;
    relatedViewId = arr.getResourceId(2, -1);
    widthRatio = arr.getFloat(3, 1F);
    heightRatio = arr.getFloat(1, 1F);
    // recycle gives the TypedArray back, so no attribute may be read after this line.
    arr.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
    int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
    int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
    int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);

    int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
    int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
    // The available content size comes from the spec size whatever the spec mode is.
    double measureWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double measureHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    // The ancestor cap applies only when an id is set and at least one ratio differs from 1; with
    // both ratios at 1 the related view is ignored.
    if (relatedViewId != -1 && (widthRatio != 1F || heightRatio != 1F))
    {
      ViewParent parent = this.getParent();
      while (parent instanceof View)
      {
        View v = (View)parent;
        int id = v.getId();
        if (id == relatedViewId)
        {
          ViewGroup.LayoutParams params = v.getLayoutParams();
          if (params != null)
          {
            // An explicit positive layout size wins, else the ancestor's last measured size is
            // used; for example, measured width 400, widthRatio 0.5 and 20 px of padding give 180,
            // which caps measureWidth only if it is smaller.
            double viewWidth = (params.width > 0 ? params.width : v.getMeasuredWidth()) *
              widthRatio - paddingWidth;
            double viewHeight = (params.height > 0 ? params.height : v.getMeasuredHeight()) *
              heightRatio - paddingHeight;
            // A result of zero or less leaves the box unchanged.
            if (viewWidth > 0 && measureWidth > viewWidth)
              measureWidth = viewWidth;
            if (viewHeight > 0 && measureHeight > viewHeight)
              measureHeight = viewHeight;
          }
          // The search stops at the first ancestor with the id, even if that ancestor has no
          // layout params.
          break;
        }
        parent = v.getParent();
      }
    }

    Drawable d = getDrawable();

    if (d != null)
    {
      if (constrainWidth && constrainHeight)
      {
        double imageWidth = d.getIntrinsicWidth();
        double imageHeight = d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, which sends them to the default
        // measurement.
        if (imageWidth > 0 && imageHeight > 0)
        {
          // Scale to fit inside the box: a 200x100 image in a 300x300 box gives ratios 1.5 and 3,
          // uses 1.5, and measures 300x150 plus padding.
          double ratioWidth = measureWidth / imageWidth;
          double ratioHeight = measureHeight / imageHeight;
          double useRatio = Math.min(Math.abs(ratioWidth), Math.abs(ratioHeight));
          imageWidth = imageWidth * useRatio;
          imageHeight = imageHeight * useRatio;
          // Adding .5 before the int cast rounds to the nearest pixel; both specs are EXACTLY so
          // ImageView keeps the computed size.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(imageWidth + .5) + paddingWidth,
            MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((int)(imageHeight + .5) + paddingHeight,
            MeasureSpec.EXACTLY));
          return;
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
      }
      else if (constrainWidth)
      {
        double imageWidth = d.getIntrinsicWidth();
        double imageHeight = d.getIntrinsicHeight();
        if (imageWidth > 0)
        {
          // The width follows the incoming spec and the height scales with it; for example, a
          // 200x100 image in 300 px gives a height of 150 plus padding.
          double ratioWidth = measureWidth / imageWidth;
          imageWidth = measureWidth;
          imageHeight *= ratioWidth;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec
            ((int)(imageHeight + .5) + paddingHeight, MeasureSpec.EXACTLY));
          return;
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
      }
      else if (constrainHeight)
      {
        double imageWidth = d.getIntrinsicWidth();
        double imageHeight = d.getIntrinsicHeight();
        if (imageHeight > 0)
        {
          // Mirror of the width case: a 200x100 image in 50 px of height gives a width of 100 plus
          // padding.
          double ratioHeight = measureHeight / imageHeight;
          imageWidth *= ratioHeight;
          imageHeight = measureHeight;
          super.onMeasure(MeasureSpec.makeMeasureSpec
            ((int)(imageWidth + .5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
          return;
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
      }
      else
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
