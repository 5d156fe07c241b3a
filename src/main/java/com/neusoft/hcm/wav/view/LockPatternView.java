/*
 * onTouchEvent drives a 3x3 grid. A press clears the old pattern and tells the listener a new one
 * has started. Each touch position adds the cell under it if that cell is new. Release hands a
 * copy of the ordered cells to the listener. mCells holds one fixed Cell per slot, and mSelected
 * marks those already in mPattern so each is used once. onDraw paints lines, the trailing line and
 * the nine dots from that state, in colours chosen by mDisplayMode.
 */
package com.neusoft.hcm.wav.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.neusoft.hcm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码的九宫格：3x3个点，用户按下后划过的点依次连成图案，抬起时把图案交给监听器。
 */
public class LockPatternView extends View
{
    /** 九宫格中的一个点 */
    public static class Cell
    {
        private final int row;
        private final int column;

        public Cell(int row, int column)
        {
            this.row = row;
            this.column = column;
        }

        public int getRow()
        {
            return row;
        }

        public int getColumn()
        {
            return column;
        }
    }

    /** 图案的监听 */
    public interface OnPatternListener
    {
        /** 开始画新图案 */
        void onPatternStart();

        /** 手指抬起，图案画完 */
        void onPatternDetected(List<Cell> pattern);
    }

    /** 显示方式：正在画/正确，或错误（红色） */
    public enum DisplayMode
    {
        Correct, Wrong
    }

    /**
     * Each position has one Cell created once, so the same objects appear in every pattern.
     */
    private final Cell[][] mCells = new Cell[3][3];
    /**
     * This mirrors mPattern: an entry is true for each cell already in it, which keeps a cell from
     * being added twice.
     */
    private final boolean[][] mSelected = new boolean[3][3];
    private final List<Cell> mPattern = new ArrayList<Cell>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    /**
     * This is the last touch position; mTouchX below zero means no finger is down and no trailing
     * line is drawn.
     */
    private float mTouchX = -1;
    private float mTouchY = -1;

    public LockPatternView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                mCells[i][j] = new Cell(i, j);
            }
        }
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener)
    {
        mListener = listener;
    }

    /**
     * Wrong changes only colours. It lasts until the next clearPattern, which every new press
     * calls.
     */
    public void setDisplayMode(DisplayMode mode)
    {
        mDisplayMode = mode;
        invalidate();
    }

    /** 清除已画的图案 */
    public void clearPattern()
    {
        mPattern.clear();
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                mSelected[i][j] = false;
            }
        }
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // 保持正方形
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Taking the smaller side keeps the grid square, and a height of 0, as an unspecified spec
        // gives, falls back to the width. For example, 900 by 1200 measures as 900 by 900.
        int size = height > 0 ? Math.min(width, height) : width;
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            // A new press always starts from an empty pattern in Correct mode, even after a Wrong
            // result.
            clearPattern();
            if (mListener != null)
            {
                mListener.onPatternStart();
            }
            addCellAt(event.getX(), event.getY());
            return true;
        case MotionEvent.ACTION_MOVE:
            addCellAt(event.getX(), event.getY());
            return true;
        case MotionEvent.ACTION_UP:
            addCellAt(event.getX(), event.getY());
            // Marking the finger as lifted stops onDraw's line from the last cell to the touch
            // point.
            mTouchX = -1;
            invalidate();
            // A release that never hit a cell is not reported. The listener gets a copy, so later
            // clears of mPattern do not affect it.
            if (!mPattern.isEmpty() && mListener != null)
            {
                mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
            }
            return true;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture is dropped without telling the listener.
            clearPattern();
            return true;
        default:
            return false;
        }
    }

    /** 手指落在某点的圆内且该点未选过时，把它加入图案 */
    private void addCellAt(float x, float y)
    {
        mTouchX = x;
        mTouchY = y;
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        // Dividing the position by the cell size gives the slot. On a 900-pixel-wide view the
        // cells are 300 wide, so x = 450 falls in column 1, and x = 950 gives column 3, which the
        // range check rejects.
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        // Only the cell under each reported point is tested, so cells the finger passes between
        // two events are not filled in.
        if (row >= 0 && row < 3 && column >= 0 && column < 3 && !mSelected[row][column])
        {
            float dx = x - centerX(column);
            float dy = y - centerY(row);
            // A hit counts only within 35% of the cell size from the centre. With 300-pixel cells
            // the radius is 105, so a point 100 pixels from a centre selects the cell and one 120
            // away does not. This also rejects a slightly negative x, which the int cast truncates
            // to column 0.
            float radius = Math.min(cellWidth, cellHeight) * 0.35f;
            if (dx * dx + dy * dy <= radius * radius)
            {
                mSelected[row][column] = true;
                mPattern.add(mCells[row][column]);
            }
        }
        // The view redraws even when no cell was added, so the trailing line follows the finger.
        invalidate();
    }

    private float centerX(int column)
    {
        return getWidth() / 3f * (column + 0.5f);
    }

    private float centerY(int row)
    {
        return getHeight() / 3f * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Dots are drawn at 30% of a cell, a little smaller than the 35% hit radius in addCellAt.
        float radius = Math.min(getWidth(), getHeight()) / 3f * 0.3f;
        int lineColor = getResources().getColor(mDisplayMode == DisplayMode.Wrong
                ? R.color.gesture_wrong : R.color.gesture_selected);
        // 已选点之间的连线
        mPaint.setStyle(Paint.Style.STROKE);
        // Lines are a quarter of the dot radius wide and share the colour of selected dots.
        mPaint.setStrokeWidth(radius / 4);
        mPaint.setColor(lineColor);
        for (int i = 1; i < mPattern.size(); i++)
        {
            Cell from = mPattern.get(i - 1);
            Cell to = mPattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), mPaint);
        }
        // The trailing line runs only while a finger is down and at least one cell is chosen.
        if (!mPattern.isEmpty() && mTouchX >= 0)
        {
            Cell last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), mTouchX, mTouchY, mPaint);
        }
        // 九个点
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                // Selected dots are filled in the line colour and the rest are outlined in the
                // normal colour. Dots are drawn after the lines, so filled dots cover the line
                // ends.
                mPaint.setColor(mSelected[i][j] ? lineColor : getResources().getColor(R.color.gesture_normal));
                mPaint.setStyle(mSelected[i][j] ? Paint.Style.FILL : Paint.Style.STROKE);
                canvas.drawCircle(centerX(j), centerY(i), radius, mPaint);
            }
        }
    }
}
