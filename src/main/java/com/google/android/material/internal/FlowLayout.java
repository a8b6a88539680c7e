/*
 * Arranges visible children in rows from the start edge, and moves a child to a new row when it
 * would pass the end padding, unless single-line mode is set. onMeasure runs this flow to find the
 * furthest child right edge and the last child bottom, then fits both to the parent's spec through
 * getSizeWithMode. onLayout repeats the flow with the measured sizes and places each child,
 * mirroring x positions for right-to-left layouts. Spacing comes from theme attributes or the
 * protected setters.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.res.AttrIds;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

public class FlowLayout extends ViewGroup {
  /**
   * Vertical gap in pixels between the bottom used for one row and the top of the next; zero when
   * the attribute is absent.
   */
  private int lineSpacing;
  /**
   * Horizontal gap added after every placed child, including the last one in a row.
   */
  private int itemSpacing;
  /**
   * When true, children never wrap and can run past the end edge.
   */
  private boolean singleLine = false;
  
  /**
   * Picks the final size for one axis: EXACTLY takes the parent's size, UNSPECIFIED the desired
   * size, AT_MOST the smaller of the two, so a desired 420 under AT_MOST 300 yields 300.
   */
  private static int getSizeWithMode(int availSize, int mode, int desSize) {
      int result = desSize;

      if (mode == MeasureSpec.EXACTLY) {
          result = availSize;
      } else if (mode == MeasureSpec.UNSPECIFIED) {
          result = desSize;
      } else if (mode == MeasureSpec.AT_MOST) {
          result = Math.min(desSize, availSize);
      }

      return result;
  }

  public FlowLayout(final Context context, final AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public FlowLayout(final Context context, final AttributeSet attrs, final int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

    readAttributes(context, attrs);
  }

  private void readAttributes(final Context context, final AttributeSet attrs)
  {
    // Reading through the theme lets styled values apply, and the TypedArray must be recycled once
    // both dimensions are read.
    final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AttrIds.flowLayout, 0, 0);

    lineSpacing = typedArray.getDimensionPixelSize(AttrIds.flowLayoutLineSpacing, 0);
    itemSpacing = typedArray.getDimensionPixelSize(AttrIds.flowLayoutItemSpacing, 0);

    typedArray.recycle();
  }

  public boolean isSingleLine()
  {
    return singleLine;
  }

  protected int getItemSpacing()
  {
    return itemSpacing;
  }

  protected int getLineSpacing()
  {
    return lineSpacing;
  }
  
  @Override 
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // With no children there is nothing to place.
      if(getChildCount() == 0) {
          return;
      }

      // In right-to-left mode the flow is computed with start and end padding swapped, then
      // mirrored about stopX when each child is placed.
      boolean rtl = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL;
      int parentLeft = rtl ? getPaddingRight() : getPaddingLeft();
      int parentRight = rtl ? getPaddingLeft() : getPaddingRight();
      int top = getPaddingTop();
      // stopX is the view's width minus end padding, the x that a child's right edge may not pass
      // without wrapping.
      int stopX = r - l - parentRight;

      int curX = parentLeft;
      int curY = top;
      int bottom = top;
      for(int i = 0; i < getChildCount(); i++) {
          View childView = getChildAt(i);
          // GONE children take no space and add no item spacing.
          if(childView.getVisibility() == GONE){
              continue;
          }
          LayoutParams childLayoutParams = childView.getLayoutParams();
          int ls = 0;
          int rs = 0;
          if(childLayoutParams instanceof MarginLayoutParams) {
              MarginLayoutParams params = (MarginLayoutParams) childLayoutParams;
              ls = MarginLayoutParamsCompat.getMarginStart(params);
              rs = MarginLayoutParamsCompat.getMarginEnd(params);
          }
          int right = curX + ls + childView.getMeasuredWidth();

          // Example: width 200, no padding or margins, itemSpacing 8 and children 90 wide: the
          // first ends at 90 and curX becomes 98, the second ends at 188, and the third would end
          // at 286, past 200, so it wraps.
          if(!this.singleLine && (right > stopX)) {
              // wrap to a new line below the previously placed child
              curX = parentLeft;
              curY = this.lineSpacing + bottom;
          }
          int couldStartX = curX + ls;
          right = couldStartX + childView.getMeasuredWidth();
          bottom = curY + childView.getMeasuredHeight();
          if(rtl){
            // Mirrors the left-to-right span: with width 200 and no padding, a child computed at 0
            // to 90 is placed from 110 to 200.
            childView.layout(stopX - right, curY, stopX - curX - ls, bottom);
          }else {
            childView.layout(couldStartX, curY, right, bottom);
          }

          curX += ls + rs + childView.getMeasuredWidth() + itemSpacing;

      }


  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int desWidth = 0;

      int selfAvailableWidth = MeasureSpec.getSize(widthMeasureSpec);
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int selfAvailableHeight = MeasureSpec.getSize(heightMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);

      // Under UNSPECIFIED there is no width bound, so stopX is effectively unlimited and no child
      // wraps while measuring.
      int maxWidth = (widthMode == MeasureSpec.EXACTLY ||  widthMode == MeasureSpec.AT_MOST)? selfAvailableWidth : Integer.MAX_VALUE;

      final int paddingLeft = getPaddingLeft();
      final int paddingTop = getPaddingTop();
      final int paddingRight = getPaddingRight();
      final int paddingBottom = getPaddingBottom();
      int curX = paddingLeft;
      int curY = paddingTop;
      int childBottom = paddingTop;

      int stopX = maxWidth - paddingRight;
      for(int i = 0; i < getChildCount(); i++) {
          View childView = getChildAt(i);
          if(childView.getVisibility() == GONE){
            continue;
          }
          // Each child is measured against the parent's own specs before its wrap decision, which
          // needs its measured width.
          measureChild(childView, widthMeasureSpec, heightMeasureSpec);

          LayoutParams childLayoutParams = childView.getLayoutParams();

          int ls = 0, rs = 0;
          if(childLayoutParams instanceof MarginLayoutParams) {
              ls = ((MarginLayoutParams) childLayoutParams).leftMargin;
              rs = ((MarginLayoutParams) childLayoutParams).rightMargin;
          }

          int measureWidth = childView.getMeasuredWidth();
          if((curX + ls + measureWidth > stopX) && !isSingleLine()) {
              curX = getPaddingLeft();
              curY = lineSpacing + childBottom;
          }

          int right = curX + ls + measureWidth;
          childBottom = curY + childView.getMeasuredHeight();
          // Desired width follows the furthest right edge of any child, not the sum of a row.
          if(right > desWidth) {
              desWidth = right;
          }

          curX += ls + rs + measureWidth +itemSpacing;

          // The right margin is added only when the child at the last index is visible, since GONE
          // children leave the loop early through continue.
          if(i == getChildCount() - 1) {
              desWidth += rs;
          }
      }

      desWidth += getPaddingRight();
      // the height follows the bottom of the last placed child
      int desHeight = childBottom + paddingBottom;


      desWidth = getSizeWithMode(selfAvailableWidth, widthMode, desWidth);
      desHeight = getSizeWithMode(selfAvailableHeight, heightMode, desHeight);

      setMeasuredDimension(desWidth, desHeight);
  }

  protected void setItemSpacing(int itemSpacing) {
    this.itemSpacing = itemSpacing;
  }

  protected void setLineSpacing(int lineSpacing) {
    this.lineSpacing = lineSpacing;
  }

  public void setSingleLine(final boolean singleLine)
  {
    this.singleLine = singleLine;
  }
}
