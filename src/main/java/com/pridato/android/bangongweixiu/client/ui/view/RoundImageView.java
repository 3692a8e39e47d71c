/*
 * Replaces ImageView drawing with a circle filled by a bitmap shader whenever the drawable holds a
 * bitmap.
 */
package com.pridato.android.bangongweixiu.client.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片：位图缩放到控件的短边，画成圆形；没有位图时按ImageView的方式画
 */
public class RoundImageView extends ImageView {

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int size = Math.min(getWidth(), getHeight());
		if (!(drawable instanceof BitmapDrawable) || size <= 0) {
			super.onDraw(canvas);
			return;
		}
		// The bitmap is stretched to a size-by-size square, so a non-square image loses its aspect
		// ratio before the circle is cut from it.
		Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), size, size, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// Centers the square: a 200 by 120 view gives size 120 and a shift of 40 pixels right and
		// 0 down.
		canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
	}
}
