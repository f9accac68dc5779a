// A small replacement of the support library's LinearLayoutManager members this app calls.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		// Unattached, the position is dropped; the support library keeps it for the next layout.
		if (recyclerView != null) recyclerView.setSelection(position);
	}

	/** -1 when no row is fully visible. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) return -1;
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			View child = recyclerView.getChildAt(i);
			if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight())
				return recyclerView.getFirstVisiblePosition() + i;
		}
		return -1;
	}
}
