// Stand-in for the Sticky-Header-Grid library (com.codewaves.stickyheadergrid): a RecyclerView.Adapter
// of sections, each a header followed by its items. Subclasses describe the sections; this class maps
// adapter positions to (section, item offset) and turns section notifications into item ones.
// Positions are always computed from the subclass's current counts. notifySectionInserted announces a
// section's header; its items are announced with notifySectionItemRangeInserted.
package com.codewaves.stickyheadergrid;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StickyHeaderGridAdapter extends RecyclerView.Adapter<StickyHeaderGridAdapter.ViewHolder> {

    static final int TYPE_HEADER = 0;
    static final int TYPE_ITEM = 1;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract int getSectionCount();

    public abstract int getSectionItemCount(int section);

    public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType);

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int section);

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int section, int offset);

    /** Headers plus items of every section. */
    @Override
    public int getItemCount() {
        int count = 0;
        int sections = getSectionCount();
        for (int s = 0; s < sections; s++) {
            count += 1 + getSectionItemCount(s);
        }
        return count;
    }

    /** Adapter position of the section's header. */
    public int getSectionHeaderPosition(int section) {
        int position = 0;
        for (int s = 0; s < section; s++) {
            position += 1 + getSectionItemCount(s);
        }
        return position;
    }

    /** Section holding the adapter position, or -1 when the position is out of range. */
    public int getAdapterPositionSection(int position) {
        return locate(position)[0];
    }

    /** True when the adapter position is a section header. */
    boolean isHeaderPosition(int position) {
        int[] place = locate(position);
        return place[0] >= 0 && place[1] < 0;
    }

    /** {section, offset in section}; offset -1 for the header, section -1 when out of range. */
    private int[] locate(int position) {
        if (position < 0) {
            return new int[]{-1, -1};
        }
        int start = 0;
        int sections = getSectionCount();
        for (int s = 0; s < sections; s++) {
            int length = 1 + getSectionItemCount(s);
            if (position < start + length) {
                return new int[]{s, position - start - 1};
            }
            start += length;
        }
        return new int[]{-1, -1};
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return onCreateHeaderViewHolder(parent, 0);
        }
        return onCreateItemViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int[] place = locate(position);
        if (place[1] < 0) {
            onBindHeaderViewHolder((HeaderViewHolder) holder, place[0]);
        } else {
            onBindItemViewHolder((ItemViewHolder) holder, place[0], place[1]);
        }
    }

    public void notifyAllSectionsDataSetChanged() {
        notifyDataSetChanged();
    }

    /** The section's header was inserted (its items follow with notifySectionItemRangeInserted). */
    public void notifySectionInserted(int section) {
        notifyItemInserted(getSectionHeaderPosition(section));
    }

    /** count items were inserted in the section, starting at item offset position. */
    public void notifySectionItemRangeInserted(int section, int position, int count) {
        notifyItemRangeInserted(getSectionHeaderPosition(section) + 1 + position, count);
    }
}
