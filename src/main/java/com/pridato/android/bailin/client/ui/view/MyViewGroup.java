/*
 * Both passes walk the children with one wrapping rule, so onLayout places them in the rows whose
 * size onMeasure reported; GONE children take no room.
 */
package com.pridato.android.bailin.client.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 标签云: lays its children out left to right and starts a new row when the next one does not fit.
 */
public class MyViewGroup extends ViewGroup {
	private static final int SPACING = 10;	// 标签之间的间距(px)

	public MyViewGroup(Context context) {
		super(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// With no width limit, all children stay on one row.
			width = Integer.MAX_VALUE;
		}
		int childSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// x > 0 keeps a child wider than the row on its own row instead of leaving an empty
			// row before it.
			if (x > 0 && x + child.getMeasuredWidth() > width) {
				// 换行
				x = 0;
				y += rowHeight + SPACING;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth() + SPACING;
			// Subtracting SPACING drops the gap after the row's last child. Width 200, children
			// 100 and 120 wide: usedWidth is 100, then 110 + 120 > 200 wraps, usedWidth becomes
			// 120, and the height is both rows plus 10.
			usedWidth = Math.max(usedWidth, x - SPACING);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(usedWidth, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > width) {
				x = 0;
				y += rowHeight + SPACING;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + SPACING;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
