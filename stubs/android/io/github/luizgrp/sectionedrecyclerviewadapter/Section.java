// Stand-in for SectionedRecyclerViewAdapter 1.x's Section (io.github.luizgrp), the base of
// StatelessSection, used by TaskListDefaultAdapter, NotificationListAdapter and ServiceTypeSection.
// A section is an optional header followed by getContentItemsTotal() items, each inflated from the
// layout given to the constructor.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Section {

    final Integer headerResourceId;
    final int itemResourceId;

    public Section(int headerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.itemResourceId = itemResourceId;
    }

    public Section(int itemResourceId) {
        this.headerResourceId = null;
        this.itemResourceId = itemResourceId;
    }

    public final boolean hasHeader() {
        return headerResourceId != null;
    }

    /** The header (if any) plus the content items. */
    public final int getSectionItemsTotal() {
        return (hasHeader() ? 1 : 0) + getContentItemsTotal();
    }

    public abstract int getContentItemsTotal();

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position is the item's index within this section's content, header excluded. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
