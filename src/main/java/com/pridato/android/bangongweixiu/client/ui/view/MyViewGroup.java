/*
 * Wraps children into rows. onMeasure and onLayout walk the visible children with the same
 * wrapping rule, so the measured height matches where the children end up.
 */
package com.pridato.android.bangongweixiu.client.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 标签云：子控件从左到右排列，一行放不下就换行
 */
public class MyViewGroup extends ViewGroup {

	private final static int VIEW_MARGIN = 10;

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			// 放不下就换到下一行
			if (x > 0 && x + child.getMeasuredWidth() > width) {
				x = 0;
				y += rowHeight + VIEW_MARGIN;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth() + VIEW_MARGIN;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// The height ends at the bottom of the last row, with no trailing margin; the width is
		// taken from the spec as given.
		setMeasuredDimension(width, y + rowHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > width) {
				x = 0;
				y += rowHeight + VIEW_MARGIN;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + VIEW_MARGIN;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
