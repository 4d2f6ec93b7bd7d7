// Stand-in for the support library's RecyclerView: a vertical scrolling list that creates and binds a
// row for each item of its adapter, and binds them again when the adapter's data set changes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The argument is ignored in this stub; the support library keeps the flag and skips some
     * relayouts when the adapter changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Only links the manager here: rows always stack vertically, where the support library lets
     * the layout manager place them.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        rows.removeAllViews();
        holders.clear();
        if (adapter != null) {
            adapter.recyclerView = this;
            bindRows();
        }
    }

    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        // Makes and binds a row for every item at once, where the support library creates rows
        // only for the visible items and recycles them.
        for (int i = 0; i < count; i++) {
            ViewHolder holder;
            if (i < holders.size() && holders.get(i).viewType == adapter.getItemViewType(i)) {
                holder = holders.get(i);
            } else {
                holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(i));
                holder.viewType = adapter.getItemViewType(i);
                if (i < holders.size()) {
                    holders.set(i, holder);
                    rows.removeViewAt(i);
                } else {
                    holders.add(holder);
                }
                rows.addView(holder.itemView, i);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
    }

    void scrollToRow(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < rows.getChildCount()) {
                    scrollTo(0, rows.getChildAt(position).getTop());
                }
            }
        });
    }

    int firstCompletelyVisibleRow() {
        int top = getScrollY();
        int bottom = top + getHeight();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                return i;
            }
        }
        return -1;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * In this stub, the index the row was last bound at; the support library gives -1
         * (NO_POSITION) for a removed row or while a data change is not yet laid out.
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
