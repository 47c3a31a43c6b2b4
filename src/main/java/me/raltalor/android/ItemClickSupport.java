/*
 * Keeps one ItemClickSupport per RecyclerView by storing it as the view's tag under
 * R.id.item_click_support, where addTo looks it up before building a new one. The constructor
 * listens for rows being attached and gives each such row the one shared View.OnClickListener. A
 * click maps the row view back to its ViewHolder and passes the adapter position to whichever
 * OnItemClickListener is set at that moment.
 */
package me.raltalor.android;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import soda.com.sodasipo.R;

/**
 * Row clicks for a RecyclerView. addTo returns the same instance for the same RecyclerView.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    /**
     * Null until setOnItemClickListener is called; while it is null, row clicks do nothing.
     */
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                onItemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Without the tag, addTo could not find this instance and would build a second one with
        // another attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Only rows attached after construction get the listener; a row already on screen
                // at that point keeps whatever click listener it had.
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(recyclerView);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }
}
