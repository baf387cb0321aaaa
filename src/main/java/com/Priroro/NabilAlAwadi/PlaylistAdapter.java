/*
 * Feeds a list widget one row per playlist entry, reusing recycled rows and filling each row's
 * title, description and current-track marker from the playlist. The playlist can be swapped at
 * any time through setPlaylist, which asks the list to redraw. While the playlist is null, the
 * adapter reports no rows. getView asks the playlist which index is current and what state the
 * player is in, so the marker shows whatever the playlist reports at the moment the row is drawn.
 */
package com.Priroro.NabilAlAwadi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list: title, description and, on the current track, a marker
 * showing whether the player is playing or paused.
 */
public class PlaylistAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final int            rowLayoutResId;
    /**
     * Not final, because setPlaylist replaces it. Null means an empty list.
     */
    private Playlist             playlist;

    public PlaylistAdapter(Context c, Playlist p, int rowLayoutResId)
    {
        this.inflater = LayoutInflater.from(c);
        this.playlist = p;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist p)
    {
        this.playlist = p;
        // Without this, the list keeps showing the old playlist's rows until something else
        // redraws it.
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int i)
    {
        return (playlist != null) ? playlist.getItem(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the id, so a row's id changes whenever entries move.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent)
    {
        // Inflated rows are not attached to parent here, because the list attaches the rows it
        // gets from getView.
        View row = (convertView != null) ? convertView : inflater.inflate(rowLayoutResId, parent, false);
        AudioItem item = getItem(i);
        TextView title = (TextView) row.findViewById(R.id.row_title);
        TextView description = (TextView) row.findViewById(R.id.row_description);
        ImageView marker = (ImageView) row.findViewById(R.id.row_marker);
        // An untitled track shows its location.
        title.setText(item.getTitle().length() > 0 ? item.getTitle() : item.getUri());
        description.setText(item.getDescription());
        // GONE rather than INVISIBLE, so a row without a description leaves no empty space for it.
        description.setVisibility(item.getDescription().length() > 0 ? View.VISIBLE : View.GONE);
        // A recycled row may still carry another row's marker, so both branches set its
        // visibility.
        if (playlist.isCurrentIndex(i))
        {
            // Only Paused gets the pause icon. Every other state, null included, gets the play
            // icon.
            marker.setImageResource(playlist.getPlayerState() == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            marker.setVisibility(View.VISIBLE);
        }
        else
        {
            marker.setVisibility(View.GONE);
        }
        return row;
    }
}
