/*
 * Draws a nine-point grid and records which points the finger passes through during one gesture.
 * When the finger lifts, it hands their indices to the listener. onTouchEvent updates the chosen
 * list and the last finger position, and onDraw reads both. Lines join the points in the order
 * they were chosen, a trailing line follows the finger while drawing, and chosen dots take the
 * line colour, drawn over the lines. The pattern stays on screen after lifting until clearPattern
 * or the next touch-down.
 */
package com.jalravia.security.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of points numbered 0..8 row by row. The user drags through points; when the finger
 * is lifted the points touched are reported in order as a string of their indices, e.g. "0125".
 */
public class PatternView extends View {

    public interface OnPatternListener {
        void onPatternDetected(String pattern);
    }

    private final List<Integer> selected = new ArrayList<>();
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private float lastX, lastY;
    private boolean drawing;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointPaint.setColor(Color.GRAY);
        linePaint.setColor(Color.parseColor("#2E7D32"));
        linePaint.setStrokeWidth(12f);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        selected.clear();
        drawing = false;
        invalidate();
    }

    private float cell() {
        // Side of one grid cell, since the grid is a square sized by the view's shorter side; for
        // a 600x900 view it is 200.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    /** Centre of point i (0..8), in view coordinates. */
    public float pointX(int i) {
        // Centres the square grid along the longer side. In that 600x900 view, point 4 lies at x =
        // 0 + 200*1 + 100 = 300 and y = 150 + 200*1 + 100 = 450.
        return (getWidth() - cell() * 3) / 2 + cell() * (i % 3) + cell() / 2;
    }

    public float pointY(int i) {
        return (getHeight() - cell() * 3) / 2 + cell() * (i / 3) + cell() / 2;
    }

    private int pointAt(float x, float y) {
        // The hit radius is a third of a cell. Neighbouring centres are a full cell apart, so
        // their circles never overlap and at most one index can match.
        float radius = cell() / 3;
        for (int i = 0; i < 9; i++) {
            if (Math.hypot(x - pointX(i), y - pointY(i)) <= radius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                selected.clear();
                drawing = true;
                // fall through: the first point counts too
            case MotionEvent.ACTION_MOVE:
                int point = pointAt(lastX, lastY);
                // Only a point under a sampled touch is taken, never one skipped between two
                // samples. A point already chosen is not added again, so the string holds at most
                // nine distinct digits.
                if (drawing && point != -1 && !selected.contains(point)) {
                    selected.add(point);
                }
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // A lift with no point touched reports nothing; the list is kept so the finished
                // pattern stays drawn.
                if (!selected.isEmpty() && listener != null) {
                    StringBuilder pattern = new StringBuilder();
                    for (int i : selected) {
                        pattern.append(i);
                    }
                    listener.onPatternDetected(pattern.toString());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        // Returning true claims the gesture, so the later move and up events reach this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 1; i < selected.size(); i++) {
            canvas.drawLine(pointX(selected.get(i - 1)), pointY(selected.get(i - 1)),
                    pointX(selected.get(i)), pointY(selected.get(i)), linePaint);
        }
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(pointX(last), pointY(last), lastX, lastY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            pointPaint.setColor(selected.contains(i) ? linePaint.getColor() : Color.GRAY);
            canvas.drawCircle(pointX(i), pointY(i), cell() / 8, pointPaint);
        }
    }
}
