/*
 * Fetches and parses a stream server's status page on a background thread. On the UI thread it
 * then delivers either the parsed TrackInfo, or an error followed by an empty TrackInfo.
 * doInBackground stores the uri and an error code in fields, and onPostExecute reads them
 * afterwards. AsyncTask runs the two in that order, so no locking is used.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status off the UI thread from its server's 7.html page and hands it to
 * the listener. The listener is dropped on cancel, so nothing reaches it afterwards.
 */
public final class LiveTrackInfoLoader extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {
    /**
     * Cleared by onCancelled; onPostExecute checks it before every call.
     */
    private StreamInfoListener listener;
    private String uri;
    /**
     * Stays 0 until the connect step, then becomes -1 on a connect failure or -3 once connected.
     * It is read only when the result is null.
     */
    private int error;

    public LiveTrackInfoLoader(StreamInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches 7.html from the stream's server. SHOUTcast serves that page only to browsers, so the
     * request names itself as one. Example: "http://host:8000/;stream" reads
     * "http://host:8000/7.html". Error -1: the server could not be reached; -3: it answered, but
     * not with a readable status page.
     */
    protected final TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection;
        try {
            URL streamUrl = new URL(uri);
            // getPort is -1 when the uri names no port, and this URL constructor then uses the
            // protocol's default port. The stream uri's path and query are dropped.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.connect();
        } catch (IOException e) {
            e.printStackTrace();
            error = -1;
            return null;
        }
        // From here on, any null result counts as -3: a status other than 200, a read failure, or
        // a page that parse rejects.
        error = -3;
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                in.close();
                // The body is decoded as UTF-8 whatever charset the server states.
                return parse(body.toString("UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        return null;
    }

    /**
     * The page's text, tags removed, is seven comma-separated values: current listeners, stream
     * status, peak listeners, max listeners, unique listeners, bitrate and song title. The song
     * title may itself hold commas. Example: "<html><body>12,1,40,100,9,128,Artist - Song, Live
     * </body></html>". Null when fewer than seven values are found.
     */
    private static TrackInfo parse(String page) {
        // Limit 7 keeps any further commas inside the last value. The example splits into 12, 1,
        // 40, 100, 9, 128 and "Artist - Song, Live".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
    }

    protected final void onCancelled() {
        this.listener = null;
    }

    /** On failure the error comes first, then TrackInfo.empty() so the dialog still opens. */
    protected final void onPostExecute(TrackInfo trackInfo) {
        if (!this.isCancelled() && this.listener != null) {
            if (trackInfo == null) {
                // The uri and error code stored by doInBackground identify the failure, for
                // example (uri, -1) when the connection failed.
                this.listener.onError(uri, error);
                trackInfo = TrackInfo.empty();
            }
            this.listener.onTrackInfo(trackInfo);
        }
    }
}
