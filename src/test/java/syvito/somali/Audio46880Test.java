package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The audio playlist screen, opened from the launcher and driving the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio46880Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio46880> controller;
    private Audio46880 screen;
    private AudioService service;

    @Before
    public void setUp() {
        // Every track, asset or stream, plays for 60 s once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioService> serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndControls() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio46880.class.getName(), started.getComponent().getClassName());

        open(started);

        assertEquals("Audio 46880", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, trackList().getAdapter().getItemCount());
        assertEquals("High tone", rowText(1, R.id.row_title));
        assertEquals("A second bundled placeholder tone", rowText(1, R.id.row_description));
        assertTrue(screen.findViewById(R.id.track_title) instanceof ScrollingTextView);
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }

    /** Starts the screen with the real AudioService handed to its bindService. */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio46880.class, intent).setup();
        screen = controller.get();
        idle();
    }

    private RecyclerView trackList() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String rowText(int row, int id) {
        return ((TextView) trackList().getChildAt(row).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
