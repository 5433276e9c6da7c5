/*
 * Binds a Playlist to a list view and only reads from it. getCount and getItem give an empty list
 * when no playlist is set. getView reuses convertView when the list hands one over, and inflates
 * rowLayout only when it does not. setPlaylist swaps the source and notifies at once, so the
 * visible rows are rebuilt from the new playlist.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track of the playlist, in list order: the title in android.R.id.text1, bold for
 * the playlist's current track, and the description in android.R.id.text2. Rows follow a new
 * current track on notifyDataSetChanged().
 */
final class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id changes whenever the playlist changes;
        // BaseAdapter's hasStableIds stays false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row =
            convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        final AudioItem item = playlist.getItem(position);
        final TextView title = (TextView) row.findViewById(android.R.id.text1);
        title.setText(item.getTitle());
        // The typeface is set either way, because a recycled row may still be bold from the track
        // it showed before.
        title.setTypeface(null,
            playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        return row;
    }
}
