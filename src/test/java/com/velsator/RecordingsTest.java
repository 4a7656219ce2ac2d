/*
 * Tests the recordings list and the player it opens. Setup repeats the home screen's start against
 * a local IcyStation and writes two MP3 files of 40 and 10 frames into DOWNLOAD_PATH. It then
 * opens the list from the home screen's record-list button and idles the main looper so the rows
 * are laid out. Last, it registers a local receiver that logs each senddata broadcast. The row and
 * delete helpers find a row by the file name it shows, and playFirst opens the player for the
 * 40-frame file, which both the playback test and the volume test use.
 */
package com.velsator;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.constant.Constant;
import app.radioservice.BassService;
import app.radioservice.IcyStation;

import com.belnolix.singledemo.R;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static app.radioservice.IcyStation.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    /**
     * Each entry is the serviceMessage number, a space and the message text; for example, 1 and
     * Not Playing... give "1 Not Playing...". A missing number gives 0 and a missing text gives
     * null.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private Application context;
    private ServiceController<BassService> service;
    private IcyStation station;
    private HomeActivityNew home;
    private File first, second;
    private ListView rows;

    @Before
    public void openRecordings() throws Exception {
        context = RuntimeEnvironment.getApplication();
        station = new IcyStation("First Song", 8);
        Constant.STATION_URL = station.url();
        service = Robolectric.buildService(BassService.class).create().startCommand(0, 1);
        home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        // Both files are written before the list opens, so both show as rows; the first holds four
        // times the frames of the second.
        first = record("20261201_100000_000.mp3", 40);
        second = record("20261202_100000_000.mp3", 10);

        home.findViewById(R.id.iv_record_list).performClick();
        Fragment_Recording list = Robolectric.buildActivity(Fragment_Recording.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Runs the work queued on the main looper, so the list's rows exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        rows = (ListView) list.findViewById(R.id.mList);
        // Registered last, so only broadcasts sent after setup are logged.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                messages.add(intent.getIntExtra("serviceMessage", 0) + " " + intent.getStringExtra("message"));
            }
        }, new IntentFilter("senddata"));
    }

    @After
    public void close() {
        service.destroy();
        station.close();
    }

    /**
     * Fills a file in the download folder with frames from IcyStation; FileOutputStream throws if
     * that folder does not exist.
     */
    private File record(String name, int frames) throws IOException {
        File file = new File(HomeActivityNew.DOWNLOAD_PATH, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(IcyStation.mp3Frames(frames));
        }
        return file;
    }

    /**
     * Searches only the rows the ListView holds as children and matches the name text exactly; a
     * file with no row fails the test with its name in the message.
     */
    private View row(File file) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_station_name)).getText().toString().equals(file.getName())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + file.getName());
    }

    private void delete(File file, int button) {
        // Clicks the row's delete icon, then presses the given button on the newest dialog, then
        // idles so the deletion and the list update both run before the caller checks.
        row(file).findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsRecordingsAndDeletesOnlyWhenAsked() {
        assertEquals(2, rows.getChildCount());
        // Cancelling must keep the file and both rows; confirming must remove that file and its
        // row only, leaving the second file's row in place.
        delete(first, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(first.exists());
        assertEquals(2, rows.getChildCount());

        delete(first, AlertDialog.BUTTON_POSITIVE);
        assertFalse(first.exists());
        assertEquals(1, rows.getChildCount());
        row(second);
    }

    private PlayerActivity playFirst() {
        View row = row(first);
        // Clicks the row at its index among the children, with id 0; the player intent that the
        // list starts is then read through the home activity's shadow.
        rows.performItemClick(row, rows.indexOfChild(row), 0);
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void tappedRecordingPlaysPausesAndEnds() throws Exception {
        PlayerActivity player = playFirst();
        assertEquals(first.getName(), ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        waitFor("playing", () -> BASS.BASS_ChannelIsActive(BassService.chan) == IcyStation.PLAYING);
        View button = player.findViewById(R.id.iv_playpause);
        button.performClick();
        waitFor("pause", () -> BASS.BASS_ChannelIsActive(BassService.chan) == IcyStation.PAUSED);
        button.performClick();
        // After resuming, the 40-frame file must play to its end, at which point the service sends
        // serviceMessage 1 with Not Playing...; pressing back must then stop BassService.
        waitFor("the end", () -> messages.contains("1 Not Playing..."));

        button.performClick();
        player.onBackPressed();
        assertEquals(BassService.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void volumeBarSetsAndFollowsTheMusicVolume() {
        PlayerActivity player = playFirst();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = (SeekBar) player.findViewById(R.id.seekbar);
        // Moving the bar must set the music stream's volume, and a volume change made elsewhere,
        // followed by the system's volume-changed broadcast, must move the bar once the looper
        // idles.
        bar.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, bar.getProgress());
    }
}
