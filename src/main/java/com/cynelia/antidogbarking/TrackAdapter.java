/*
 * Binds a Playlist to RecyclerView rows and routes taps and long presses to two listeners. Rows
 * are created in onCreateViewHolder, where the listeners are attached once. They are refilled in
 * onBindViewHolder for whatever position they show. The playlist field is the single source of
 * both the count and the content, and setPlaylist swaps it and rebinds every row.
 */
package com.cynelia.antidogbarking;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: a track's title, bold for the current track, over its description
 * when it has one. A tap reports the row's position, and a long press opens the row's context
 * menu, which the listener fills.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			description = view.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * May be null, in which case the list has no rows.
	 */
	Playlist playlist;

	TrackAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The listeners read the holder's position when the event fires, not when the row is made,
		// because a recycled holder shows other positions over time. getAdapterPosition can be
		// RecyclerView.NO_POSITION while an update is pending.
		final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View view) {
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// With no playlist, or no item at this position, the row keeps whatever it last showed.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null) return;
		// The null checks let a row layout that lacks one of these ids still bind.
		if (holder.title != null) {
			holder.title.setText(item.title);
			holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.description != null) {
			boolean hasDescription = item.description != null && item.description.length() > 0;
			holder.description.setText(hasDescription ? item.description : "");
			// An empty description is set to GONE, so the title has the row to itself.
			holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}
}
