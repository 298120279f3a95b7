/*
 * Draws a half-disc gauge with a needle whose tilt shows a signed evaluation score. The
 * constructor reads the border colour from XML attributes and fills a table of scores and angles.
 * onSizeChanged sizes the gauge rectangle and builds the gradient, so drawing relies on it having
 * run. setEval stores the score and schedules a redraw; onDraw paints the background, then the
 * needle, whose angle getArrowAngle interpolates from the table.
 */
package com.beldano.android.chessboard.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.beldano.android.chessboardlibrary.R;

import java.util.ArrayList;

public class EvaluationGraphView extends View {
    /**
     * One row of the lookup table: an absolute score and the needle's deflection from vertical at
     * that score, in degrees.
     */
    private final static class EvalBorder {
        public final int Eval;
        public final int Angle;

        private EvalBorder(int eval, int angle) {
            Eval = eval;
            Angle = angle;
        }
    }

    private final RectF mViewRect = new RectF();
    private final Paint mBorderPaint = new Paint();
    private final Paint mGradientPaint = new Paint();
    private final Paint mArrowPaint = new Paint();
    // Evaluation thresholds mapped to arrow deflection angles in degrees
    private final ArrayList<EvalBorder> mEvalBorders = new ArrayList<>();
    /**
     * Short.MIN_VALUE means no score yet, and drawEvalArrow skips the needle while it holds.
     */
    private int mEval = Short.MIN_VALUE;

    public EvaluationGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EvaluationGraphView);
        int borderColor = ta.getColor(R.styleable.EvaluationGraphView_evalBorderColor, 0xff888888);
        ta.recycle();

        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStrokeWidth(1.0f);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(borderColor);

        mGradientPaint.setAntiAlias(true);
        mGradientPaint.setStrokeWidth(1.0f);
        mGradientPaint.setStyle(Paint.Style.FILL);

        mArrowPaint.setAntiAlias(true);
        mArrowPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mArrowPaint.setColor(Color.RED);
        mArrowPaint.setStyle(Paint.Style.STROKE);

        // Rows must stay in ascending score order starting at zero, because getArrowAngle scans
        // forward and interpolates against the previous row.
        mEvalBorders.add(new EvalBorder(0, 0));

        mEvalBorders.add(new EvalBorder(200, 40));
        mEvalBorders.add(new EvalBorder(500, 60));
        mEvalBorders.add(new EvalBorder(5000, 80));
        mEvalBorders.add(new EvalBorder(20000, 85));
        mEvalBorders.add(new EvalBorder(29980, 88));
        mEvalBorders.add(new EvalBorder(29990, 90));
        mEvalBorders.add(new EvalBorder(32768, 91));
    }

    public void setEval(int eval) {
        mEval = eval;
        // postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
        postInvalidate();
    }

    public int getEval() {
        return mEval;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawEvalArrow(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final int xOffset = 1;
        // The rectangle is h tall and shifted down a quarter, so the drawn top half spans y from
        // h/4 to 3h/4; for h = 200 the top is 50 and the centre is 150.
        final int yOffset = h / 4;
        mViewRect.set(xOffset, yOffset, w - xOffset, h + yOffset);

        int[] colors = new int[]{0xff222222, 0xff222222, 0xffdddddd};
        // The sweep starts at three o'clock and turns clockwise, so the visible top half
        // (fractions 0.5 to 1) fades from dark on the left to light on the right.
        float[] points = new float[]{0f, 0.5f, 1f};
        SweepGradient gradient = new SweepGradient(mViewRect.centerX(), mViewRect.centerY(), colors, points);
        mGradientPaint.setShader(gradient);
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawArc(mViewRect, 180.0f, 180.0f, true, mBorderPaint);
        canvas.drawArc(mViewRect, 180.0f, 180.0f, true, mGradientPaint);
    }

    private void drawEvalArrow(Canvas canvas) {
        if (mEval == Short.MIN_VALUE) {
            return;
        }

        final float xScale = mViewRect.centerX() - mViewRect.left;
        final float yScale = mViewRect.centerY() - mViewRect.top;
        // Adding 90 degrees makes angle 0 point straight up; the negated sine below flips the
        // downward screen y, so a negative arrow angle tilts the needle right.
        double angle = (getArrowAngle() + 90.0f) * Math.PI / 180.0;

        Path path = new Path();
        path.moveTo(mViewRect.centerX(), mViewRect.centerY() - 1);
        path.lineTo((float) (mViewRect.centerX() + xScale * (Math.cos(angle))),
                (float) (mViewRect.centerY() + yScale * (Math.sin(-angle))));
        path.close();
        canvas.drawPath(path, mArrowPaint);
    }

    private float getArrowAngle() {
        int pos = 0;
        // Finds the first row whose score is at least |mEval|, then interpolates linearly from the
        // row before it; for 350 the rows 200/40 and 500/60 give 40 + (150/300)*20 = 50 degrees.
        while (mEvalBorders.get(pos).Eval < Math.abs(mEval)) {
            pos++;
        }
        float angle;
        if (mEvalBorders.get(pos).Eval == Math.abs(mEval)) {
            angle = mEvalBorders.get(pos).Angle;
        } else {
            int vDiff = mEvalBorders.get(pos).Eval - mEvalBorders.get(pos - 1).Eval;
            int aDiff = mEvalBorders.get(pos).Angle - mEvalBorders.get(pos - 1).Angle;
            float dV = Math.abs(mEval) - mEvalBorders.get(pos - 1).Eval;
            float dA = (dV / vDiff) * aDiff;
            angle = mEvalBorders.get(pos - 1).Angle + dA;
        }
        // Positive scores become negative angles, tilting right toward the light side; negative
        // scores tilt left, and zero stays upright.
        angle *= -Integer.signum(mEval);
        return angle;
    }
}
