// Stand-in for com.wx.wheelview (not served here): a ListView wheel of five rows; the row in the middle is the selection, set by scrolling (snaps when the scroll stops) or by tapping a row.
package com.wx.wheelview.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.wx.wheelview.adapter.ArrayWheelAdapter;

import java.util.List;

public class WheelView<T> extends ListView {

    /**
     * This stub has only Holo. The library's enum also has Common and None.
     */
    public enum Skin {
        Holo
    }

    private static final int VISIBLE_ROWS = 5;
    /** Blank rows before and after the data, so the first and the last item can sit in the middle. */
    private static final int BLANK_ROWS = VISIBLE_ROWS / 2;
    private static final int SNAP_MILLIS = 200;

    private ArrayWheelAdapter<T> wheelAdapter;
    private int itemHeight;
    private int current;
    private Skin skin;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density + 0.5f);
        linePaint.setColor(0xFF33B5E5);
        linePaint.setStrokeWidth(2 * density);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setDivider(null);
        setDividerHeight(0);
        setSelector(new ColorDrawable(Color.TRANSPARENT));

        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) snapToCenter();
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                updateCenter();
            }
        });
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                current = position - BLANK_ROWS;
                int offset = (view.getTop() + view.getBottom()) / 2 - getCenterY();
                if (offset != 0) smoothScrollBy(offset, SNAP_MILLIS);
            }
        });
    }

    private int getCenterY() {
        return itemHeight * BLANK_ROWS + itemHeight / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(itemHeight * VISIBLE_ROWS, MeasureSpec.EXACTLY));
    }

    public void setWheelAdapter(ArrayWheelAdapter<T> adapter) {
        wheelAdapter = adapter;
        itemHeight = adapter.getItemHeight();
        setAdapter(new BlankRowsAdapter(adapter));
    }

    public void setWheelData(List<T> data) {
        if (wheelAdapter == null) setWheelAdapter(new ArrayWheelAdapter<T>(getContext()));
        wheelAdapter.setData(data);
        int count = wheelAdapter.getCount();
        setSelection(count == 0 ? 0 : Math.min(current, count - 1));
    }

    public void setSkin(Skin skin) {
        this.skin = skin;
        invalidate();
    }

    /** Puts the item in the middle of the wheel. */
    @Override
    public void setSelection(int position) {
        current = Math.max(0, position);
        // With the blank rows the item at the top row is the one BLANK_ROWS above the middle.
        super.setSelection(current);
    }

    public int getCurrentPosition() {
        return current;
    }

    /** Finds the row nearest the middle; it becomes current and is drawn opaque, the rest faded. */
    private View updateCenter() {
        int count = getChildCount();
        if (count == 0) return null;
        int center = getCenterY();
        View best = null;
        int bestIndex = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int dist = Math.abs((child.getTop() + child.getBottom()) / 2 - center);
            if (dist < bestDist) {
                bestDist = dist;
                best = child;
                bestIndex = i;
            }
        }
        for (int i = 0; i < count; i++) {
            getChildAt(i).setAlpha(i == bestIndex ? 1f : 0.4f);
        }
        int pos = getFirstVisiblePosition() + bestIndex - BLANK_ROWS;
        if (wheelAdapter != null && wheelAdapter.getCount() > 0) {
            current = Math.max(0, Math.min(pos, wheelAdapter.getCount() - 1));
        }
        return best;
    }

    private void snapToCenter() {
        View best = updateCenter();
        if (best == null) return;
        int offset = (best.getTop() + best.getBottom()) / 2 - getCenterY();
        if (offset != 0) smoothScrollBy(offset, SNAP_MILLIS);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (skin == Skin.Holo) {
            float top = itemHeight * BLANK_ROWS;
            float bottom = top + itemHeight;
            canvas.drawLine(0, top, getWidth(), top, linePaint);
            canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
        }
    }

    /** The wheel adapter's rows between BLANK_ROWS empty rows on each side. */
    private class BlankRowsAdapter extends BaseAdapter {
        private final ArrayWheelAdapter<T> inner;

        BlankRowsAdapter(ArrayWheelAdapter<T> inner) {
            this.inner = inner;
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private boolean isBlank(int position) {
            return position < BLANK_ROWS || position >= BLANK_ROWS + inner.getCount();
        }

        @Override
        public int getCount() {
            return inner.getCount() + 2 * BLANK_ROWS;
        }

        @Override
        public Object getItem(int position) {
            return isBlank(position) ? null : inner.getItem(position - BLANK_ROWS);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isBlank(position) ? 1 : 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !isBlank(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (!isBlank(position)) {
                return inner.getView(position - BLANK_ROWS, convertView, parent);
            }
            View blank = convertView != null ? convertView : new View(getContext());
            blank.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
            return blank;
        }
    }
}
