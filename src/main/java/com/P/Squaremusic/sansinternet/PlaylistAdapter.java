/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout id passed in, filled
 * with its track's title and description, and activated when its index is the playlist's current
 * one. Taps and context-menu requests go to the two listeners with the row's adapter position.
 * setPlaylist swaps the data and rebinds every row, and a null playlist shows no rows.
 */
package com.P.Squaremusic.sansinternet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of the screen's row layout, the current track activated. A tap and
 * a long press (its context menu) go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemLongClickListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		TrackHolder(final View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemLongClickListener longClickListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
			final OnItemLongClickListener longClickListener, final Playlist playlist, final int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, so the activated highlight also follows a change of the current
		// index.
		notifyDataSetChanged();
	}

	public Object getItem(final int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A holder that was removed or is not yet laid out reports NO_POSITION, and its
				// tap is dropped so the listener never gets -1.
				if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
					clickListener.onItemClick(holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info) {
				// The position is read when the menu is built, so it follows rows that have moved
				// since the holder was created.
				longClickListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(final TrackHolder holder, final int position) {
		// The playlist is read without a null check because this is only called for positions
		// below getItemCount, which is 0 while the playlist is null.
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// An empty description is hidden with GONE so that it leaves no blank line under the
		// title.
		holder.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
