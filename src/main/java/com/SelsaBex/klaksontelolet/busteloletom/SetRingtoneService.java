/*
 * onHandleIntent reads the three extras and asks addSound for a media store row. Only when a row
 * comes back does it make that row the type's default and switch the result to RINGTONE_SET.
 * addSound chooses the public directory and the media store flag from the type. It then deletes an
 * older row for the target path, copies the asset byte for byte and inserts a new row.
 * IntentService handles intents one at a time on its worker thread, so two requests never copy at
 * the same time.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started by setAsRingtone / setRingtone with a bundled AudioItem, its playlist's asset folder and
 * a RingtoneManager type. Copies the asset into the shared storage folder for that type, adds it
 * to the media store as a sound of that type and makes it the default sound of that type. Ends
 * with a RINGTONE_SET broadcast, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM =
        "com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER =
        "com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
        "com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET =
        "com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR =
        "com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives -1, which matches no case in addSound and ends in ERROR.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // ERROR is the starting value, so any outcome short of a full success broadcasts it.
        String action = BROADCAST_ERROR;
        try {
            final Uri uri = addSound(item, folder, type);
            if (uri != null) {
                // The default is set only after the insert returned a row, so it never points at a
                // sound that is missing from the media store.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            // Settings.System refuses the change while WRITE_SETTINGS is not granted.
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app; CATEGORY_DEFAULT lets receivers
        // whose filters list that category match.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * Copies assets/folder/uri to the shared folder for the type and inserts it into the media
     * store, replacing a row left there for the same file. Returns the new row's uri, or null for
     * an unknown type or a refused insert.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        final String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return null;
        }
        final String name = item.getUri();
        // The directory follows the type: TYPE_NOTIFICATION, for example, copies into the shared
        // Notifications folder.
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The item's uri is used as a plain file name, and FileOutputStream overwrites any file of
        // that name.
        final File file = new File(dir, name);
        final String path = file.getAbsolutePath();
        // getContentUriForPath picks the media store table that matches the path's storage.
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting the row for this path before inserting keeps a repeated set of the same sound
        // from leaving two rows for one file.
        getContentResolver().delete(contentUri,
            MediaStore.MediaColumns.DATA + "=?", new String[] { path });

        // With folder "sounds" and uri "horn.mp3" this opens the asset "sounds/horn.mp3".
        final InputStream in = getAssets().open(folder + "/" + name);
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // The nested finally blocks close the input even when creating the output file throws.
            in.close();
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        // The extension is the text after the last dot ("horn.mp3" gives "mp3"); a name without a
        // dot passes the whole name.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        // The flag makes the sound appear among the system's choices for that type.
        values.put(flag, true);
        return getContentResolver().insert(contentUri, values);
    }
}
