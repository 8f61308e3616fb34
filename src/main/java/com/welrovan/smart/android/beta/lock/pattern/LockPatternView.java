/*
 * Lets the user draw an unlock pattern on a 3x3 grid and reports it through OnPatternListener.
 * Touch events drive the state: ACTION_DOWN clears and starts a pattern, each move adds the cells
 * it hits and fills in a skipped middle cell, and ACTION_UP hands the listener a copy of the cell
 * list, or reports a clear when no cell was hit. The pattern list and the drawn grid change
 * together, and onDraw paints both in colours that loadTheme may replace. Callers show the verdict
 * with setDisplayMode and start over with clearPattern.
 */
package com.welrovan.smart.android.beta.lock.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.beta.theme.LockInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which the user draws a pattern with one finger. Cells are added when the
 * finger comes near them; lifting the finger reports the pattern.
 */
public class LockPatternView extends View {
    public static final int SIZE = 3;

    public static final class Cell {
        /**
         * The nine cells are made once, so cells can be compared with == (addCell does this).
         */
        private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

        static {
            for (int r = 0; r < SIZE; r++)
                for (int c = 0; c < SIZE; c++)
                    CELLS[r][c] = new Cell(r, c);
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Cells are shared, so the same row and column always give the same object.
         */
        public static Cell of(int row, int column) {
            // Row and column must be 0 to 2; anything else throws ArrayIndexOutOfBoundsException.
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    /**
     * Wrong draws the line and ticked dots in colorWrong and shows them even in stealth mode.
     */
    public enum DisplayMode {
        Correct,
        Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * The cells in drawing order. A cell appears at most once because addCell checks drawn first,
     * so there are never more than nine.
     */
    private final ArrayList<Cell> pattern = new ArrayList<>(SIZE * SIZE);
    /**
     * drawn[row][column] is true exactly when that cell is in pattern; it gives addCell and onDraw
     * a constant-time lookup.
     */
    private final boolean[][] drawn = new boolean[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;
    private boolean inputEnabled = true;
    private boolean stealthMode = false;
    private boolean tactileFeedback = true;
    private boolean inProgress = false;
    /**
     * The last finger position; onDraw uses it for the line from the last cell to the finger while
     * a pattern is being drawn.
     */
    private float touchX = -1, touchY = -1;
    private ViewPager viewPager;
    /**
     * ARGB values: a translucent white for idle dots, white for the line and a red for a wrong
     * pattern, unless loadTheme overrides them.
     */
    private int colorNormal = 0xB3FFFFFF;
    private int colorCorrect = Color.WHITE;
    private int colorWrong = 0xFFFF5252;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean stealth) {
        stealthMode = stealth;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    /**
     * The pager that holds this view; it must not take the finger while a pattern is drawn.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Also resets the display mode, so a Wrong verdict never carries over into the next attempt.
     */
    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : drawn) java.util.Arrays.fill(row, false);
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    /**
     * A null theme keeps the current colours. Each key falls back to the colour already in use.
     */
    public void loadTheme(LockInterface lock) {
        if (lock == null) return;
        colorNormal = lock.getColor("pattern_dot", colorNormal);
        colorCorrect = lock.getColor("pattern_line", colorCorrect);
        colorWrong = lock.getColor("pattern_wrong", colorWrong);
        invalidate();
    }

    private float cellWidth() {
        // The content area is split into three equal columns; padding is left out.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        // For example, width 300 with no padding gives cellWidth 100, so centerX(1) = 100 + 50 =
        // 150.
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    /**
     * The cell whose centre is within a third of a cell of the point, or null.
     */
    private Cell hitCell(float x, float y) {
        // With 100-pixel cells the hit box is about 33 pixels each way. The point (140, 260) lies
        // 10 from column 1's centre (150) and 10 from row 2's centre (250), so it hits Cell(2,1).
        // The gaps between hit boxes hit nothing.
        float hitX = cellWidth() / 3f, hitY = cellHeight() / 3f;
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                if (Math.abs(x - centerX(c)) <= hitX && Math.abs(y - centerY(r)) <= hitY) {
                    return Cell.of(r, c);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        // A cell already in the pattern is ignored, so going back over a cell neither repeats it
        // nor notifies the listener.
        if (drawn[cell.getRow()][cell.getColumn()]) return;
        // A cell passed over on the straight line between the last cell and this one is added
        // first, as on the usual pattern lock.
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dr = cell.getRow() - last.getRow(), dc = cell.getColumn() - last.getColumn();
            // A middle cell exists only when each step is 0 or 2. From (0,0) to (2,2) it is (1,1),
            // and from (0,0) to (0,2) it is (0,1). From (0,0) to (2,1) no cell lies between, so
            // none is added.
            if ((Math.abs(dr) == 2 || dr == 0) && (Math.abs(dc) == 2 || dc == 0)) {
                Cell mid = Cell.of(last.getRow() + dr / 2, last.getColumn() + dc / 2);
                if (!drawn[mid.getRow()][mid.getColumn()] && mid != cell) {
                    drawn[mid.getRow()][mid.getColumn()] = true;
                    pattern.add(mid);
                }
            }
        }
        drawn[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        // The listener gets a copy, so later changes to the pattern do not alter the list it
        // holds.
        if (listener != null) listener.onPatternCellAdded(new ArrayList<>(pattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While input or the view is disabled, touches pass through untouched.
        if (!inputEnabled || !isEnabled()) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts from an empty pattern, whatever was drawn before.
                clearPattern();
                if (viewPager != null) viewPager.requestDisallowInterceptTouchEvent(true);
                // Keeps the parent from taking the gesture while the pattern is being drawn.
                getParent().requestDisallowInterceptTouchEvent(true);
                inProgress = true;
                if (listener != null) listener.onPatternStart();
                Cell first = hitCell(x, y);
                if (first != null) addCell(first);
                touchX = x;
                touchY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!inProgress) return false;
                // A single move event can carry several batched points. Checking each one keeps a
                // fast swipe from jumping over a cell.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    Cell h = hitCell(event.getHistoricalX(i), event.getHistoricalY(i));
                    if (h != null) addCell(h);
                }
                Cell cell = hitCell(x, y);
                if (cell != null) addCell(cell);
                touchX = x;
                touchY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!inProgress) return false;
                inProgress = false;
                if (viewPager != null) viewPager.requestDisallowInterceptTouchEvent(false);
                // A touch that hit no cell is reported as cleared, not as an empty pattern.
                if (pattern.isEmpty()) {
                    if (listener != null) listener.onPatternCleared();
                } else if (listener != null) {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                invalidate();
                return true;
            // Unlike ACTION_UP, a cancelled gesture throws the pattern away and reports a clear.
            case MotionEvent.ACTION_CANCEL:
                if (viewPager != null) viewPager.requestDisallowInterceptTouchEvent(false);
                clearPattern();
                if (listener != null) listener.onPatternCleared();
                return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // The view is made square. With width 1080 and height 1500 the side is 1080. An
        // unspecified height takes the width, and when the width is unspecified its check runs
        // last, so the height wins.
        int side = Math.min(w, h);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) side = w;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) side = h;
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With 100-pixel cells the dot radius and line width are 10, and a ticked dot is drawn at
        // 16.
        float radius = Math.min(cellWidth(), cellHeight()) / 10f;
        // Stealth mode hides both the line and the ticked dots, except in Wrong mode.
        boolean showPath = !stealthMode || displayMode == DisplayMode.Wrong;
        int lineColor = displayMode == DisplayMode.Wrong ? colorWrong : colorCorrect;
        if (showPath && !pattern.isEmpty()) {
            pathPaint.setColor(lineColor);
            pathPaint.setStrokeWidth(radius);
            for (int i = 1; i < pattern.size(); i++) {
                Cell a = pattern.get(i - 1), b = pattern.get(i);
                canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()), centerX(b.getColumn()), centerY(b.getRow()), pathPaint);
            }
            // While the finger is still down, the line also runs on from the last cell to the
            // touch point.
            if (inProgress) {
                Cell last = pattern.get(pattern.size() - 1);
                canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), touchX, touchY, pathPaint);
            }
        }
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                boolean selected = drawn[r][c] && showPath;
                dotPaint.setColor(selected ? lineColor : colorNormal);
                canvas.drawCircle(centerX(c), centerY(r), selected ? radius * 1.6f : radius, dotPaint);
            }
        }
    }
}
