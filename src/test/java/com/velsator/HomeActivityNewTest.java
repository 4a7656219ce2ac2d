/*
 * Exercises the home screen under Robolectric against a local IcyStation stream. Before each test,
 * the station's URL goes into Constant.STATION_URL, BassService is created and started, the home
 * activity is built, and a TextWatcher on its title line logs every text it shows into titles.
 * Playback runs on other threads, so each test polls with waitFor until a title, a state of the
 * channel in BassService.chan, a file or the clock reaches what it expects, and only then asserts.
 * After each test the service is destroyed and the station closed, so every test starts on a fresh
 * stream.
 */
package com.velsator;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static app.radioservice.IcyStation.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityNewTest {

    /**
     * Filled by the title watcher and read by the waitFor checks, which may run on another thread;
     * a copy-on-write list lets a check iterate while a title is being added.
     */
    private final List<String> titles = new CopyOnWriteArrayList<>();
    private Application context;
    private ServiceController<BassService> service;
    private IcyStation station;
    private HomeActivityNew home;

    @Before
    public void openHome() throws Exception {
        context = RuntimeEnvironment.getApplication();
        station = new IcyStation("First Song", 8);
        // Set before the service and the activity are built, so the station's address is already
        // in place when they start.
        Constant.STATION_URL = station.url();
        // create then startCommand(0, 1) runs the service's onCreate and onStartCommand, with
        // flags 0 and start id 1.
        service = Robolectric.buildService(BassService.class).create().startCommand(0, 1);
        home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        ((TextView) home.findViewById(R.id.tv_title)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed so that contains and indexOf match on the bare text; titles keeps every
                // change in the order it was shown, which the name-before-title test relies on.
                titles.add(s.toString().trim());
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    @After
    public void close() {
        service.destroy();
        station.close();
    }

    /**
     * True when the channel that BassService.chan names at this moment is in the given IcyStation
     * state; chan is read on every call, so a channel made later is seen.
     */
    private boolean active(int state) {
        return BASS.BASS_ChannelIsActive(BassService.chan) == state;
    }

    @Test
    public void playsTheStationAndShowsItsNameThenTitle() throws Exception {
        waitFor("the title", () -> titles.contains("First Song"));
        // indexOf gives the first showing of each text, so the station name must appear before the
        // first song title; a name that is never shown gives -1 and fails the first half of the
        // check.
        int name = titles.indexOf(IcyStation.NAME);
        assertTrue(name >= 0 && name < titles.indexOf("First Song"));
    }

    @Test
    public void openedAgainKeepsTheStationPlaying() throws Exception {
        waitFor("playing", () -> active(IcyStation.PLAYING));
        // The channel handle from before the second activity opens; if it is still equal once the
        // new title shows, opening the screen again reused the playing channel instead of making
        // another.
        int playing = BassService.chan;
        HomeActivityNew again = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        TextView title = (TextView) again.findViewById(R.id.tv_title);
        waitFor("the title", () -> title.getText().toString().equals("First Song"));
        assertEquals(playing, BassService.chan);
    }

    @Test
    public void sharesWhatIsPlaying() throws Exception {
        waitFor("the title", () -> titles.contains("First Song"));
        home.findViewById(R.id.iv_share).performClick();
        // The share click starts an activity whose intent wraps the ACTION_SEND intent under
        // EXTRA_INTENT, so the send intent is unwrapped before it is checked.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("I am Listening to First Song on Single Radio"));
    }

    @Test
    public void buttonPausesAndResumesAndFollowsTheNotification() throws Exception {
        waitFor("playing", () -> active(IcyStation.PLAYING));
        // iv_playpause is a static field of HomeActivityNew, so it is reached without the
        // instance; two clicks must take the channel from playing to paused and back.
        HomeActivityNew.iv_playpause.performClick();
        waitFor("pause", () -> active(IcyStation.PAUSED));
        HomeActivityNew.iv_playpause.performClick();
        waitFor("resume", () -> active(IcyStation.PLAYING));

        // A global broadcast sent from outside the activity; afterwards the button must end up
        // selected and tagged pause.
        context.sendBroadcast(new Intent("send_to_service_data").putExtra("activityMessage", 29));
        waitFor("the button to follow", () -> HomeActivityNew.iv_playpause.isSelected());
        assertEquals("pause", HomeActivityNew.iv_playpause.getTag());
    }

    @Test
    public void eachRecordingBecomesAFileOfItsOwn() throws Exception {
        waitFor("playing", () -> active(IcyStation.PLAYING));
        File folder = new File(HomeActivityNew.DOWNLOAD_PATH);
        File temp = new File(folder, "temp_radio.mp3");
        // Two rounds of start, feed and stop. After round n the folder must hold exactly n files
        // and no temp_radio.mp3, so each stop must turn the temp file into a new .mp3 rather than
        // overwrite or extend an earlier one.
        for (int recordings = 1; recordings <= 2; recordings++) {
            home.findViewById(R.id.iv_record).performClick();
            station.send("First Song", 6);
            waitFor("recorded bytes", () -> temp.length() > IcyStation.NAME.length());
            home.findViewById(R.id.iv_record).performClick();
            // as a user would, let the stream go on a little before the next recording
            long until = System.currentTimeMillis() + 1200;
            waitFor("a while", () -> System.currentTimeMillis() > until);

            File[] files = folder.listFiles();
            assertEquals(recordings, files.length);
            assertFalse(temp.exists());
            for (File file : files) {
                // ISO-8859-1 maps each byte to one char, so a file's bytes can be compared with
                // station.audio() as text; every recording must be a run of what the station sent.
                String recorded = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                assertTrue(file.getName().endsWith(".mp3") && station.audio().contains(recorded));
            }
        }
    }

    @Test
    public void sleepTimerStopsTheStream() throws Exception {
        waitFor("playing", () -> active(IcyStation.PLAYING));
        home.findViewById(R.id.iv_sleep).performClick();
        Intent timer = shadowOf(home).getNextStartedActivity();
        TimerActivity activity = Robolectric.buildActivity(TimerActivity.class, timer).setup().get();
        ListView times = (ListView) activity.findViewById(R.id.lv_sleep_times);
        // Two item clicks, at positions 0 and then 1; after the second one the timer screen must
        // be finishing.
        times.performItemClick(null, 0, 0);
        times.performItemClick(null, 1, 1);
        assertTrue(activity.isFinishing());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 30 * 60 * 1000 = 1,800,000 ms, so the alarm must fall half an hour after now, give or
        // take 1000 ms for the time the test itself took.
        assertEquals(30 * 60 * 1000, alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime(), 1000);
        // Firing delivers the alarm at once instead of waiting the half hour; the stream must then
        // stop.
        alarms.fireAlarm(alarm);
        waitFor("the stream to stop", () -> active(IcyStation.STOPPED));
    }
}
