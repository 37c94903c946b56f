// Stand-in for the Sticky-Header-Grid library (com.codewaves.stickyheadergrid): a GridLayoutManager for
// a StickyHeaderGridAdapter. Headers span the whole row, and the header of the section at the top of
// the list is drawn pinned over it (pushed up by the next section's header).
package com.codewaves.stickyheadergrid;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Builds on GridLayoutManager, whereas the library's StickyHeaderGridLayoutManager extends
 * RecyclerView.LayoutManager and lays out headers and items itself.
 */
public class StickyHeaderGridLayoutManager extends GridLayoutManager {

    private StickyHeaderGridAdapter adapter;
    private final StickyHeaderDecoration decoration = new StickyHeaderDecoration();
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            decoration.invalidateHeader();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            decoration.invalidateHeader();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            decoration.invalidateHeader();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            decoration.invalidateHeader();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            decoration.invalidateHeader();
        }
    };

    public StickyHeaderGridLayoutManager(int spanCount) {
        // GridLayoutManager's constructor does not use the context.
        super((Context) null, spanCount);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take the full row and every item exactly one span; the library instead
                // lets a SpanSizeLookup of its own set item spans per section.
                return adapter != null && adapter.isHeaderPosition(position) ? getSpanCount() : 1;
            }
        });
    }

    private void useAdapter(RecyclerView.Adapter<?> newAdapter) {
        if (adapter == newAdapter) {
            return;
        }
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(observer);
        }
        adapter = newAdapter instanceof StickyHeaderGridAdapter ? (StickyHeaderGridAdapter) newAdapter : null;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        decoration.reset();
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        useAdapter(newAdapter);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        useAdapter(view.getAdapter());
        view.addItemDecoration(decoration);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeItemDecoration(decoration);
        useAdapter(null);
    }

    /**
     * The pinned header is only painted over the list, so it is not a child view and taps land on
     * the rows beneath it; the library keeps its sticky header as a laid-out view.
     */
    private class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

        private StickyHeaderGridAdapter.HeaderViewHolder header;
        private int boundSection = -1;
        private int boundWidth = -1;

        void invalidateHeader() {
            boundSection = -1;
        }

        void reset() {
            header = null;
            boundSection = -1;
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            if (adapter == null || getChildCount() == 0) {
                return;
            }
            int first = findFirstVisibleItemPosition();
            int section = adapter.getAdapterPositionSection(first);
            if (section < 0) {
                return;
            }
            int top = parent.getPaddingTop();
            View ownHeader = findViewByPosition(adapter.getSectionHeaderPosition(section));
            if (ownHeader != null && ownHeader.getTop() >= top) {
                return;
            }

            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            View view = bind(parent, section, width);
            int height = view.getHeight();

            int offset = 0;
            if (section + 1 < adapter.getSectionCount()) {
                View nextHeader = findViewByPosition(adapter.getSectionHeaderPosition(section + 1));
                if (nextHeader != null && nextHeader.getTop() < top + height) {
                    offset = nextHeader.getTop() - (top + height);
                }
            }

            c.save();
            c.translate(parent.getPaddingLeft(), top + offset);
            view.draw(c);
            c.restore();
        }

        private View bind(RecyclerView parent, int section, int width) {
            if (header == null) {
                header = adapter.onCreateHeaderViewHolder(parent, 0);
            }
            View view = header.itemView;
            if (section != boundSection || width != boundWidth) {
                adapter.onBindHeaderViewHolder(header, section);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                int heightSpec = lp != null && lp.height > 0
                        ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                boundSection = section;
                boundWidth = width;
            }
            return view;
        }
    }
}
