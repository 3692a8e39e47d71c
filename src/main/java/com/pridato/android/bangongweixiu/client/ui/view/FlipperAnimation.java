/*
 * Builds horizontal slide animations for switching screens. The incoming view takes an
 * in-animation while the outgoing view takes the matching out-animation, for example inFromRight
 * with outToLeft.
 */
package com.pridato.android.bangongweixiu.client.ui.view;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * ViewFlipper的左右滑动动画，位移以父控件宽度为单位
 */
public class FlipperAnimation {

	private static final int DURATION = 300;

	public static Animation inFromRightAnimation() {
		return slide(1.0f, 0.0f);
	}

	public static Animation outToLeftAnimation() {
		return slide(0.0f, -1.0f);
	}

	public static Animation inFromLeftAnimation() {
		return slide(-1.0f, 0.0f);
	}

	public static Animation outToRightAnimation() {
		return slide(0.0f, 1.0f);
	}

	/**
	 * Offsets are fractions of the parent width, so 1.0 starts one full width to the right. Y
	 * stays 0, and each 300 ms slide speeds up toward its end.
	 */
	private static Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
}
