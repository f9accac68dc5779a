// A small replacement of the support library's RecyclerView members this app calls: a ListView showing the adapter's rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Adapter<?> getAdapter() {
		return (Adapter<?>)super.getAdapter();
	}

	public void setHasFixedSize(boolean hasFixedSize) {
		// A list's rows are measured by the list itself: nothing to do.
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		layoutManager.recyclerView = this;
	}

	public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		@Override
		public int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			VH holder;
			if (convertView == null) {
				// Always passes view type 0, whereas the support library's RecyclerView passes the
				// adapter's getItemViewType for the position.
				holder = onCreateViewHolder(parent, 0);
				holder.itemView.setTag(holder);
			} else holder = (VH)convertView.getTag();
			holder.position = position;
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
