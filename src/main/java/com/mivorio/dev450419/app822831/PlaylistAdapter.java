/*
 * Binds a Playlist to a RecyclerView. The row count and each row's title and description are read
 * from the playlist when the row is bound, and the now-playing mark comes from the playlist's
 * current track index and player state. The listeners are attached once per holder in
 * onCreateViewHolder and pass the holder's adapter position on to the listeners given at
 * construction. setPlaylist swaps the source and redraws the rows, and a null playlist shows none.
 */
package com.mivorio.dev450419.app822831;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the tracks of a playlist, one row each, in the given row layout (views row_title,
 * row_description and row_now_playing). The row of the current track shows the now-playing
 * mark while the playlist is playing or paused. A tap reports the row's position; a long press
 * opens the row's context menu, which the context listener fills for that position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final ImageView nowPlaying;

        /**
         * Looks the three views up once per inflated row, so binding does not search the row
         * again.
         */
        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            nowPlaying = (ImageView)row.findViewById(R.id.row_now_playing);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextListener contextListener, Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, since the new playlist's tracks, count and current track may all
        // differ from the old one's.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // A null playlist counts as empty, so the list shows no rows.
        return (playlist != null) ? playlist.getTrackCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params resolve against it.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read when the tap happens, not when the holder is made, because
                // one holder is rebound to other positions as the list scrolls.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // Both conditions must hold. With current index 2, row 2 shows the mark only while
        // playerState is Playing or Paused, and every other row hides it whatever the state.
        boolean playing = playlist.getCurrentTrackIndex() == position
                && (playlist.playerState == AudioService.PlayerState.Playing
                        || playlist.playerState == AudioService.PlayerState.Paused);
        // The visibility is set on every bind because holders are reused. GONE is used rather than
        // INVISIBLE, so a row without the mark keeps no space for it.
        holder.nowPlaying.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
}
