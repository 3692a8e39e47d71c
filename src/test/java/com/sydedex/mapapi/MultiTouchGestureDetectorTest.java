/*
 * Feeds hand-built MotionEvents to a MultiTouchGestureDetector whose listener writes every
 * callback as a string into calls, so each test compares the whole ordered sequence at once. A
 * drag must reach both onDrag forms for each move: one with the step since the previous event, one
 * with a matrix holding the running translation. A pinch must reach startScale at the fingers'
 * midpoint, both onScale forms with the distance ratio, then endScale. The last test runs a
 * PeriodicTask on Robolectric's main looper.
 */
package com.sydedex.mapapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchGestureDetectorTest {

    /**
     * JUnit builds a new test instance for each test method, so calls and the detector start fresh
     * every time.
     */
    private final List<String> calls = new ArrayList<String>();

    private final MultiTouchGestureDetector detector = MultiTouchGestureDetector.newInstance(
            RuntimeEnvironment.getApplication(),
            new MultiTouchGestureDetector.OnGestureListener() {
                public boolean onDrag(float xDiff, float yDiff) {
                    calls.add("drag " + xDiff + "," + yDiff);
                    return true;
                }

                public boolean onDrag(Matrix matrix) {
                    float[] values = new float[9];
                    matrix.getValues(values);
                    calls.add("dragMatrix " + values[Matrix.MTRANS_X] + "," + values[Matrix.MTRANS_Y]);
                    return true;
                }

                public boolean onScale(float scale) {
                    calls.add("scale " + scale);
                    return true;
                }

                public boolean onScale(Matrix matrix) {
                    float[] values = new float[9];
                    matrix.getValues(values);
                    calls.add("scaleMatrix " + values[Matrix.MSCALE_X]);
                    return true;
                }

                public boolean startScale(PointF ptCenter) {
                    calls.add("start " + ptCenter.x + "," + ptCenter.y);
                    return true;
                }

                public boolean endScale(float scale, PointF ptCenter) {
                    calls.add("end " + scale + " at " + ptCenter.x + "," + ptCenter.y);
                    return true;
                }
            });

    /**
     * Makes one pointer per x,y pair, with ids 0, 1, and so on; (ACTION_MOVE, 100,100, 250,100)
     * gives two pointers at (100,100) and (250,100). Times, meta state and button state are 0 and
     * precision is 1, and an odd last value is dropped by the halving.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragReachesListenerAsDifferencesAndTranslation() {
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 50)));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 35, 45));
        detector.onTouchEvent(event(MotionEvent.ACTION_UP, 35, 45));

        // Down at 10,10 then a move to 30,50 gives a step and a translation of 20,40. The move to
        // 35,45 gives a step of 5,-5 and a translation summed to 25,35. The UP adds no entry.
        assertEquals(List.of("drag 20.0,40.0", "dragMatrix 20.0,40.0",
                "drag 5.0,-5.0", "dragMatrix 25.0,35.0"), calls);
    }

    @Test
    public void pinchReachesListenerAsStartScaleAndEnd() {
        // Pointer index 1 goes into the action's index bits, naming the second finger as the one
        // going down or up.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        detector.onTouchEvent(event(secondDown, 100, 100, 200, 100));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 250, 100));
        assertTrue(detector.isMultiTouch());
        detector.onTouchEvent(event(secondUp, 100, 100, 250, 100));

        // The fingers start 100 apart with midpoint 150,100, and moving the second to 250 puts
        // them 150 apart, so scale = 150 / 100 = 1.5. The end keeps that scale and the centre from
        // the start, not the later midpoint 175,100.
        assertEquals(List.of("start 150.0,100.0", "scale 1.5", "scaleMatrix 1.5",
                "end 1.5 at 150.0,100.0"), calls);
    }

    @Test
    public void periodicTaskWaitsItsIntervalOnTheLooperAndStopsOnce() {
        final int[] workAndStops = new int[2];
        PeriodicTask task = new PeriodicTask(250, 100) {
            protected void doWork() { workAndStops[0]++; }
            protected void onStop() { workAndStops[1]++; }
        };
        // stop is called twice, before start and at the end, yet onStop must be counted only once.
        task.stop();
        task.start();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, workAndStops[0]);
        // After the first run, the next task must be due exactly 100 ms after the current uptime.
        assertEquals(SystemClock.uptimeMillis() + 100,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        task.stop();
        assertEquals(2, workAndStops[0]);
        assertEquals(1, workAndStops[1]);
        assertFalse(task.isRunning());
    }
}
