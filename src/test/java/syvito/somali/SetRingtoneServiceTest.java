/*
 * Runs SetRingtoneService through Robolectric's service controller against a content provider
 * registered under the media authority, and records the last part of each answer the service
 * broadcasts locally. start sends one item with a ringtone type and waits until one new answer
 * arrives. The tests therefore call start once per item and then compare the whole recorded
 * sequence. The provider's insert appends id 7 to the inserted URI, which is the URI the ringtone
 * manager's default is then expected to hold.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService started with its own intent, as the list screens would start it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The device's media store: it files inserted sounds as audio. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as an ogg sound.
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Id 7 is appended to whatever URI is inserted into, so an insert into the external
            // audio table yields the .../media/7 URI the alarm test expects.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No query is answered; callers get null.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Last segment of each broadcast action, in the order received, for example RINGTONE_SET.
     */
    private final List<String> sent = new ArrayList<String>();

    /**
     * The media store, and a receiver for the service's answers.
     */
    @Before
    public void listen() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        IntentFilter filter = new IntentFilter("syvito.somali.SetRingtoneService.RINGTONE_SET");
        filter.addAction("syvito.somali.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot: ...SetRingtoneService.ERROR becomes ERROR.
                sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @Test
    public void setsAnAssetAsTheAlarmSoundAndRefusesALiveStream() throws Exception {
        start(new AudioItem("track2.ogg", "High tone", "", TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        start(new AudioItem("http://localhost:8765/live", "Somali Live", "", TrackType.LIVE_STREAM),
                RingtoneManager.TYPE_RINGTONE);

        // The asset is set and the live stream is refused, giving RINGTONE_SET then ERROR in that
        // order.
        assertEquals("[RINGTONE_SET, ERROR]", sent.toString());
        // The asset is copied into the public alarms folder under its own file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track2.ogg");
        assertTrue(copy.length() > 0);
        assertEquals("content://media/external/audio/media/7",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString());
    }

    /**
     * A remote track that isn't downloaded is read from its url; one whose url fails writes
     * nothing.
     */
    @Test
    public void setsARemoteTrackFromItsUrlAndNothingFromAFailingOne() throws Exception {
        // The server runs only for the first item; the second is started after the server stops,
        // so its URL fails.
        FeedServer server = FeedServer.start();
        try {
            start(new AudioItem("http://localhost:8765/tone.ogg", "Remote tone", "", TrackType.REMOTE_FILE),
                    RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop();
        }
        start(new AudioItem("http://localhost:8765/episodes/Podcast9918-1.ogg", "Episode 1: Greetings", "",
                TrackType.REMOTE_FILE), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("[RINGTONE_SET, ERROR]", sent.toString());
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        // The written file has the same length as the one the feed server serves from
        // stubs/feedserver/files.
        assertEquals(new File("stubs/feedserver/files/tone.ogg").length(), new File(folder, "tone.ogg").length());
        // The failed download leaves no file behind.
        assertFalse(new File(folder, "Podcast9918-1.ogg").exists());
    }

    /** Starts the service and waits for its answer from the worker thread. */
    private void start(AudioItem item, int type) throws InterruptedException {
        // Counted before starting, so the wait ends at the first new answer.
        int answers = sent.size();
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("syvito.somali.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("syvito.somali.SetRingtoneService.AUDIO_FOLDER", "Audio46880")
                .putExtra("syvito.somali.SetRingtoneService.RINGTONE_TYPE", type);
        // create then startCommand, with flags 0 and start id 1, delivers the intent to
        // onStartCommand.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // A fresh SystemHost is used only for its wait.
        new SystemHost().runUntil(() -> sent.size() != answers);
    }
}
