/*
 * Saves a Playlist to an app-private file as a JSON object, or loads such a file back. On save the
 * object holds a date and a tracks array. To read a file, call load() first: it fills json and
 * date, and only then can readPlaylist turn json into a Playlist. Any JSON problem reaches callers
 * as an IOException. The state field tracks the job, and load moves it only through moveTo, so a
 * CANCELLED written from another thread holds.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in the app's private files, with the time it was saved (date, in
 * milliseconds since the epoch). The playlist managers save one, or load one, check its date
 * and then read the playlist. state may be set to CANCELLED from another thread: load() then
 * stops before its next step.
 */
final class PlaylistFile {
    /**
     * Package-visible and volatile so that another thread can assign CANCELLED directly, and load
     * sees it.
     */
    volatile TaskState state = TaskState.PENDING;
    /**
     * Set by save to the save time, or by load from the file's "date" key.
     */
    long date;
    /**
     * Null for the no-argument instance, which can only load; save reads from it.
     */
    private final Playlist playlist;
    /**
     * Set only by a load that read and parsed the file; readPlaylist needs it.
     */
    private JSONObject json;

    PlaylistFile() {
        this(null);
    }

    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Writes the playlist under the name, stamped with the current time.
     */
    void save(Context context, String name) throws IOException {
        // save assigns its states directly rather than through moveTo, so it does not stop on a
        // cancel.
        state = TaskState.RUNNING;
        try {
            // The field and the "date" key hold the same value, so the saving caller knows the
            // stamp without a load.
            date = System.currentTimeMillis();
            final JSONObject object = new JSONObject();
            object.put("date", date);
            object.put("id", playlist.getId());
            object.put("title", playlist.getTitle());
            object.put("description", playlist.getDescription());
            // Enums are stored by name() and restored with valueOf, so renaming a constant makes
            // earlier files unreadable.
            object.put("source", playlist.getCategory().name());
            object.put("tag", playlist.getExtras());
            object.put("playOrder", playlist.getPlayOrder().name());
            object.put("repeatMode", playlist.getRepeatMode().name());
            final JSONArray tracks = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                final AudioItem item = playlist.getItem(i);
                final JSONObject track = new JSONObject();
                track.put("uri", item.getUri());
                track.put("type", item.getType().name());
                track.put("title", item.getTitle());
                track.put("description", item.getDescription());
                track.put("album", item.getAlbum());
                track.put("artist", item.getArtist());
                track.put("year", item.getYear());
                tracks.put(track);
            }
            object.put("tracks", tracks);
            // MODE_PRIVATE replaces any file already saved under the name.
            final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(object.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = TaskState.FINISHED;
        } catch (JSONException e) {
            state = TaskState.FAILED;
            // Wrapping the JSONException lets callers handle a single exception type for every
            // failure.
            throw new IOException(e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
    }

    /**
     * Reads the file saved under the name and its date. A missing file throws
     * FileNotFoundException, a file that is not such JSON an IOException.
     */
    void load(Context context, String name) throws IOException {
        // Once cancelled, load returns quietly with json still null, so callers check isCancelled
        // rather than expect an exception.
        if (!moveTo(TaskState.RUNNING)) {
            return;
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in = context.openFileInput(name);
            try {
                // The whole file is read into memory because JSONObject parses only complete text.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancel during the read stops before parsing, leaving json and date unset.
            if (isCancelled()) {
                return;
            }
            json = new JSONObject(bytes.toString("UTF-8"));
            // A file without a numeric "date" throws JSONException, which becomes FAILED plus an
            // IOException.
            date = json.getLong("date");
            // If a cancel arrived meanwhile, FINISHED is refused, but json and date are already
            // set.
            moveTo(TaskState.FINISHED);
        } catch (JSONException e) {
            // Through moveTo, so a cancel is not replaced by FAILED; the exception is thrown
            // either way.
            moveTo(TaskState.FAILED);
            throw new IOException(e);
        } catch (IOException e) {
            moveTo(TaskState.FAILED);
            throw e;
        }
    }

    /**
     * The playlist of the loaded file: its tracks, id, title, description, source, tag, order and
     * repeat mode. A file lacking any of them throws IOException.
     */
    Playlist readPlaylist(Context context) throws IOException {
        try {
            // Reads the json that load set, so it must follow a load that reached its parse.
            final JSONArray tracks = json.getJSONArray("tracks");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                // All seven track keys must be present; a type name that is not a TrackType
                // constant makes valueOf throw IllegalArgumentException, which this catch does not
                // turn into an IOException.
                items.add(new AudioItem(track.getString("uri"),
                    TrackType.valueOf(track.getString("type")), track.getString("title"),
                    track.getString("description"), track.getString("album"),
                    track.getString("artist"), track.getString("year")));
            }
            // The "source" and "tag" keys written by save from the category and extras go back in
            // as the source and tag arguments.
            return new Playlist(json.getString("id"), json.getString("title"),
                json.getString("description"), PlaylistSource.valueOf(json.getString("source")),
                json.getString("tag"), items, PlayOrder.valueOf(json.getString("playOrder")),
                RepeatMode.valueOf(json.getString("repeatMode")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // A cancel stays: no later state replaces it.
    private boolean moveTo(TaskState next) {
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = next;
        return true;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isFailed() {
        return state == TaskState.FAILED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
