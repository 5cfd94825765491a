// Stand-in for SectionedRecyclerViewAdapter 1.x's StatelessSection (io.github.luizgrp), extended by
// TaskListDefaultAdapter, NotificationListAdapter and ServiceTypeSection: a Section built from a
// header layout and an item layout.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(int headerResourceId, int itemResourceId) {
        super(headerResourceId, itemResourceId);
    }

    public StatelessSection(int itemResourceId) {
        super(itemResourceId);
    }
}
