// Stand-in for the support library's LinearLayoutManager: scrolls and inspects the platform ListView behind a RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        RecyclerView view = recyclerView;
        if (view == null) {
            return;
        }
        ListAdapter adapter = view.getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        // setSelection puts the row at the top of the list. The support class scrolls only the
        // minimum needed to make the row visible.
        view.setSelection(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView view = recyclerView;
        if (view == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = view.getListPaddingTop();
        int bottom = view.getHeight() - view.getListPaddingBottom();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return view.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
