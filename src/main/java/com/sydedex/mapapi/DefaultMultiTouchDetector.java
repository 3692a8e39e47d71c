/*
 * Turns raw MotionEvents into drag and pinch callbacks on the listener, plus a Matrix that mirrors
 * the gesture. On the first event it looks up the multi-pointer getX(int) and getY(int) by
 * reflection, into static fields shared with MultiTouchGestureDetector. getDistance and
 * calculateMidPoint call those lookups for pointers 0 and 1. onTouchEvent moves mode between 0
 * (idle), 1 (one-finger drag) and 2 (pinch), and returns the OR of every listener result in that
 * event.
 */
package com.sydedex.mapapi;

import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;

/**
 * multi touch detector
 *
 */
final class DefaultMultiTouchDetector extends MultiTouchGestureDetector {
	


	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Reflection is initialized at first time for multi-touch functions.
		boolean ret = false;
		if (reflectionInitialized == false) {
			// Set before the lookup, so a failed lookup is never retried. getMethod throws rather
			// than returning null, which leaves multiTouchSupported false, and every event then
			// returns false.
			reflectionInitialized = true;
			try{
				getXMethod = event.getClass().getMethod("getX", new Class[]{int.class});
				getYMethod = event.getClass().getMethod("getY", new Class[]{int.class});
				if (getXMethod != null && getYMethod != null) {
					multiTouchSupported = true;
				}
			}catch(Exception e){				
			}
		}
		if (multiTouchSupported == false) {
			return ret;
		}
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			// Snapshots the matrix so that move events rebuild the translation from it instead of
			// adding to it.
			savedMatrix.set(currentMatrix);
			startPoint.set(lastX, lastY);
			mode = 1;
			break;	
		case MotionEvent.ACTION_UP:
			multiTouch = false;
			mode = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if(multiTouch)
			{
				multiTouch = false;
				ret |= this.listener.endScale(scale, startMidPoint);
				mode = 0;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = getDistance(event);
			// Only a spread above 10 pixels starts a pinch, which keeps the later division by
			// startDistance away from tiny values. Both matrices restart from identity, so the
			// drag translation is not carried into the pinch matrix.
			if (startDistance > 10f) {
				currentMatrix.reset();
				savedMatrix.reset();
				savedMatrix.set(currentMatrix);
				calculateMidPoint(startMidPoint, event);
				mode = 2;
				multiTouch = true;
				 ret |= this.listener.startScale(startMidPoint);
				 lastMidX = startMidPoint.x;
				 lastMidY = startMidPoint.y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				float currentX = event.getX();
				float currentY = event.getY();
				currentMatrix.set(savedMatrix);
				// The matrix gets the total offset since the down point, while the first onDrag
				// gets the step since the last event. For a down at (100,100), a previous event at
				// (110,100) and now (115,104), the step is (5,4) and the translation is (15,4).
				currentMatrix.postTranslate(event.getX() - startPoint.x, 
						event.getY() - startPoint.y); 
				ret |= this.listener.onDrag(currentX - lastX, currentY - lastY);
				this.lastX = currentX;
				this.lastY = currentY;
				ret |= this.listener.onDrag(currentMatrix);
			} else if (mode == 2) {
				float distance = getDistance(event);
				if (distance > 10f) 
				{
					currentMatrix.set(savedMatrix);
					// A start spread of 200 and a current spread of 300 give 1.5.
					scale= distance / startDistance;
					// Below 0.5 the scale is clamped, and above 2 it is kept. In both cases the
					// midpoint movement since the last such event is also reported as a drag.
					if(scale < 0.5f)
					{
						scale = 0.5f;
						calculateMidPoint(midPoint, event);
						ret |= this.listener.onDrag(midPoint.x - lastMidX, midPoint.y - lastMidY);
						lastMidX = midPoint.x;
						lastMidY = midPoint.y;
					}
					else if(scale > 2f) 
					{
						calculateMidPoint(midPoint, event);
						ret |= this.listener.onDrag(midPoint.x - lastMidX, midPoint.y - lastMidY);
						lastMidX = midPoint.x;
						lastMidY = midPoint.y;
					}
					currentMatrix.postScale(scale, scale, startMidPoint.x, 
							startMidPoint.y);
					ret |= this.listener.onScale(scale);
					ret |= this.listener.onScale(currentMatrix);
				}
			}
			break;
		}
		return ret;
	}
	private float lastX;
	private float lastY;
	private float lastMidX;
	private float lastMidY;
	/**
	 * Pointer 0 at (0,0) and pointer 1 at (30,40) give 50. If a reflective call fails, that axis
	 * contributes 0.
	 */
	private static float getDistance(MotionEvent event) {
		float x = 0;
		try{
			float x0 = (Float) (getXMethod.invoke(event, 0));
			float x1 = (Float) (getXMethod.invoke(event, 1));
			x = x0 - x1;
		}catch (IllegalArgumentException e){
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		float y = 0;
		try{
			float y0 = (Float) (getYMethod.invoke(event, 0));
			float y1 = (Float) (getYMethod.invoke(event, 1));
			 y = y0 - y1;
		}catch (IllegalArgumentException e){
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return FloatMath.sqrt(x*x + y*y);
	}

	/**
	 * Averages pointers 0 and 1; if a reflective call fails, that coordinate stays 0.
	 */
	private static void calculateMidPoint(PointF point, MotionEvent event) {
		float x = 0;
		try{
			float x0 = (Float) (getXMethod.invoke(event, 0));
			float x1 = (Float) (getXMethod.invoke(event, 1));
			x = x0 + x1;
		}catch (IllegalArgumentException e){
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		float y = 0;
		try{
			float y0 = (Float) (getYMethod.invoke(event, 0));
			float y1 = (Float) (getYMethod.invoke(event, 1));
			 y = y0 + y1;
		}catch (IllegalArgumentException e){
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		point.set(x / 2, y / 2);
	}
}
