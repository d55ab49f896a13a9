// Stand-in for the support library's RecyclerView: a platform ListView that shows the adapter's rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {

    public static final int NO_POSITION = -1;

    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Has no effect here. The support class uses it to skip remeasuring itself when the adapter's
     * contents change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public Adapter getAdapter() {
        ListAdapter adapter = super.getAdapter();
        return adapter instanceof Adapter ? (Adapter) adapter : null;
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * Both positions are the last bound position. In the support class they can differ while
         * adapter changes are pending.
         */
        public final int getAdapterPosition() {
            return position;
        }

        public final int getLayoutPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public final View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            VH holder = null;
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                ViewHolder old = (ViewHolder) convertView.getTag();
                if (old.itemView == convertView && old.itemViewType == viewType) {
                    holder = (VH) old;
                }
            }
            if (holder == null) {
                holder = onCreateViewHolder(parent, viewType);
                holder.itemViewType = viewType;
                // An item view that already carries its own tag never holds its holder, so it gets
                // a new holder on every call, where the support class would recycle it.
                if (holder.itemView.getTag() == null) {
                    holder.itemView.setTag(holder);
                }
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
