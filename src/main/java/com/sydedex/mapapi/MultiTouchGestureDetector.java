/*
 * Base for multi-touch detection. It holds the matrices, points, mode and scale that the subclass
 * changes, the listener that gets its callbacks, and static reflection handles shared by every
 * instance. newInstance always builds a DefaultMultiTouchDetector and attaches the listener before
 * any event arrives.
 */
package com.sydedex.mapapi;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public abstract class MultiTouchGestureDetector {

	// touch 관련한 변수들.
	Matrix currentMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF startPoint = new PointF();
	PointF startMidPoint = new PointF();
	PointF midPoint = new PointF();
	/**
	 * Starts at 1 and is replaced at each pinch start.
	 */
	float startDistance = 1;
	int mode = 0;
	float scale = 1;
	OnGestureListener listener;
	boolean multiTouch = false;

	/**
	 * The boolean from each method is ORed into the onTouchEvent result.
	 */
	public interface OnGestureListener {
		public boolean onDrag(float xDiff, float yDiff);
		public boolean onDrag(Matrix matrix);
		public boolean onScale(float scale);
		public boolean onScale(Matrix matrix);
		public boolean startScale(PointF ptCenter);
		public boolean endScale(float scale, PointF ptCenter);
	}

	/**
	 * Generates a non-version-specific MultiTouch event detector.
	 */
	public static MultiTouchGestureDetector newInstance(Context context,
			OnGestureListener listener) {
		MultiTouchGestureDetector detector = new DefaultMultiTouchDetector();
		detector.listener = listener;
		return detector;
	}

	public boolean isMultiTouch() {
		return multiTouch;
	}

	abstract public boolean onTouchEvent(MotionEvent event);

	
	final class TouchState {
		float x0;
		float y0;
		float x1;
		float y1;
	}
	
	 static Method getXMethod;
	 static Method getYMethod;
	 /**
	  * Static, so the reflection lookup runs once per process for all detectors.
	  */
	 static boolean reflectionInitialized = false;
	 static boolean multiTouchSupported = false;
}
