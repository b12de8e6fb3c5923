/*
 * Handles one request at a time on the worker thread. onHandleIntent reads the item, folder and
 * type; copyToSoundFolder writes the file and returns it; and addToMediaStore registers the file
 * and returns the uri that is handed to RingtoneManager. A null item, a live stream, a null insert
 * result, or any IOException or RuntimeException along the way leads to the ERROR broadcast
 * instead.
 */
package syvito.somali;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. The item (an asset under the
 * playlist folder, a local file, or a remote one from its cached file or its url) is copied
 * to the shared folder of that sound type, added to the media store and made the default through
 * RingtoneManager. The list screens start it with the item, its folder and the RingtoneManager
 * type, and hear back through RINGTONE_SET or ERROR on the local broadcast manager.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "syvito.somali.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * The success and error broadcasts carry no extras; the action alone tells the two apart.
     */
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR and changes only after the default has been set, so every early exit and
        // every exception reports ERROR.
        String action = ERROR;
        try {
            // A live stream has no file to copy, so it goes straight to the ERROR broadcast.
            if (item != null && !item.source.isLiveStream()) {
                File target = copyToSoundFolder(item, folder, type);
                Uri soundUri = addToMediaStore(target, item, type);
                // insert may return null, and then no default is changed.
                if (soundUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                    action = RINGTONE_SET;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // One broadcast is sent per intent, on every path.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File targetFolder = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored; if the folder is still missing, FileOutputStream throws
        // FileNotFoundException, an IOException that ends as ERROR.
        targetFolder.mkdirs();
        // The file is named after the last segment of the item uri, so an existing file with that
        // name in the folder is overwritten.
        File target = new File(targetFolder, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        // An asset path gets the folder in front, so folder "tracks" and uri "a.mp3" open
        // "tracks/a.mp3"; a null or empty folder opens the uri as it is.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isLocalFile()) {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        } else { // a remote file is taken from the audio cache, or else read from its url
            File cached = new File(AudioCacheMap.EMPTY.getFilePath(item.uri));
            in = cached.isFile() ? new FileInputStream(cached) : new URL(item.uri).openStream();
        }
        try {
            // Opened only after the input has opened, so a source that cannot be opened leaves no
            // empty target file.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream, which ends the loop; for example,
                // 20000 bytes read in full chunks are written as 8192, 8192 and 3616.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The nested finally blocks close the output and then the input, even when the
                // copy throws.
                out.close();
            }
        } finally {
            in.close();
        }
        return target;
    }

    /**
     * The system reads default sounds through the media store, which gives the content uri.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        // DATA points at the copied file; the flags below mark which system sound list the entry
        // joins, taken from the type.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The entry is marked as not music, so it is flagged only as a system sound.
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Inserts into the external audio table, which matches the public external folder the file
        // was copied to.
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
