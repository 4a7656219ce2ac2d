/*
 * Robolectric tests that drive BassService as HomeActivityNew does: each stores an address in
 * MyPreference, sends "activityMessage" codes as broadcasts, and logs every local "senddata" reply
 * as "code message" text. Before each test the service is created and started; after it, the
 * service is destroyed and any IcyStation closed. Waiting goes through IcyStation.waitFor, which
 * runs the main looper so that posted work and broadcasts get delivered.
 */
package app.radioservice;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import app.preference.MyPreference;

import com.un4seen.bass.BASS;
import com.velsator.HomeActivityNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static app.radioservice.IcyStation.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BassServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copy-on-write, so waitFor conditions can stream over the log while the receiver appends,
     * without a ConcurrentModificationException.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private Application context;
    private ServiceController<BassService> controller;
    private IcyStation station;

    @Before
    public void startService() {
        context = org.robolectric.RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // String.valueOf turns a missing message into "null"; code 3 with "First Song" is
                // logged as "3 First Song", the form the assertions match.
                messages.add(intent.getIntExtra("serviceMessage", 0) + " " + String.valueOf(intent.getStringExtra("message")).trim());
            }
        }, new IntentFilter("senddata"));
        controller = Robolectric.buildService(BassService.class).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        controller.destroy();
        if (station != null) {
            station.close();
        }
    }

    private void play(String url) {
        // Mirrors playStation in HomeActivityNew: the service takes the address from the
        // preference, so it is stored before 21 is sent.
        MyPreference.getInstance(context).setLastAlbumURL(url);
        send("send_to_service_data", 21);
    }

    private void send(String action, int activityMessage) {
        context.sendBroadcast(new Intent(action).putExtra("activityMessage", activityMessage));
    }

    private void playStation() throws Exception {
        // Eight blocks of METAINT audio bytes, each followed by a title block, are let out; more
        // flow only when a test calls station.send.
        station = new IcyStation("First Song", 8);
        play(station.url());
        waitFor("the title", () -> messages.contains("3 First Song"));
    }

    @Test
    public void playsStationWithNameTitleAndNotification() throws Exception {
        playStation();
        assertEquals("1 Connecting...", messages.get(0));
        // The station's icy-name must come, as code 4, after the first reply and before the title,
        // code 3.
        int name = messages.indexOf("4 " + IcyStation.NAME);
        assertTrue(name > 0 && name < messages.indexOf("3 First Song"));

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivityNew.class.getName(), opened.getComponent().getClassName());

        station.send("Second Song", 4);
        waitFor("the new title", () -> messages.contains("3 Second Song"));
    }

    @Test
    public void playsStationAtASecureAddress() throws Exception {
        // trustedCertificate also makes its context the JVM default, so the service's https
        // connection accepts the new self-signed certificate.
        station = new IcyStation("First Song", 8, IcyStation.trustedCertificate(folder.getRoot()));
        play(station.url());
        waitFor("the title", () -> messages.contains("3 First Song"));
    }

    @Test
    public void nextStationReleasesThePlaylistsPlayer() throws Exception {
        // Port 1 on loopback is never contacted: ShadowMediaPlayer serves each address from the
        // MediaInfo registered below, 60000 ms long with no preparation delay.
        String[] playlists = {"http://127.0.0.1:1/first.m3u8", "http://127.0.0.1:1/second.m3u8"};
        MediaPlayer[] players = new MediaPlayer[2];
        for (int i = 0; i < 2; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlists[i]), new ShadowMediaPlayer.MediaInfo(60000, 0));
            play(playlists[i]);
            // Copied for the lambda: null on the first pass and the first player on the second, so
            // each wait needs a freshly made player.
            MediaPlayer before = players[0];
            waitFor("the playlist", () -> BassService.mediaPlayer != null && BassService.mediaPlayer != before
                    && BassService.mediaPlayer.isPlaying());
            players[i] = BassService.mediaPlayer;
        }
        // Starting the second playlist must release the first player, and switching to the BASS
        // stream must release the second.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).getState());

        playStation();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).getState());
        waitFor("playing", () -> BASS.BASS_ChannelIsActive(BassService.chan) == IcyStation.PLAYING);
        send("send_to_service_data", 24);
        waitFor("pause", () -> BASS.BASS_ChannelIsActive(BassService.chan) == IcyStation.PAUSED);
    }

    @Test
    public void recordsTheStreamsAudioWithoutMetadata() throws Exception {
        // The service writes temp_radio.mp3 into DOWNLOAD_PATH, so pointing it at the temp folder
        // lets the test read the recording.
        HomeActivityNew.DOWNLOAD_PATH = folder.getRoot().getAbsolutePath();
        playStation();
        File recording = new File(folder.getRoot(), "temp_radio.mp3");

        context.sendBroadcast(new Intent("send_to_service_data").putExtra("activityMessage", 22).putExtra("recStatus", true));
        station.send("First Song", 20);
        // Any run of more than 2 × 8192 = 16384 audio bytes crosses a point where the station put
        // a metadata block, so the StreamTitle check below means something.
        waitFor("recorded bytes", () -> recording.length() > 2 * IcyStation.METAINT);
        context.sendBroadcast(new Intent("send_to_service_data").putExtra("activityMessage", 22).putExtra("recStatus", false));
        waitFor("the recording to stop", () -> recordingStopped(recording));

        // ISO-8859-1 maps each byte to one char, so byte runs compare as strings; the recording
        // must be one unbroken piece of the audio sent.
        String recorded = new String(Files.readAllBytes(recording.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(recorded.contains("StreamTitle"));
        assertTrue(station.audio().contains(recorded));
    }

    /**
     * Runs the looper for about 1.5 s, 30 rounds of 50 ms, and calls the recording stopped if its
     * length did not change meanwhile.
     */
    private boolean recordingStopped(File recording) {
        long length = recording.length();
        try {
            for (int i = 0; i < 30; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            return false;
        }
        return recording.length() == length;
    }

    @Test
    public void localFilePlaysToItsEnd() throws Exception {
        File file = folder.newFile("short.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 10 frames of 417 bytes is 11520 samples, about a quarter second at 44100 Hz, so the
            // end comes quickly.
            out.write(IcyStation.mp3Frames(10));
        }
        play(file.getAbsolutePath());
        waitFor("playing", () -> BASS.BASS_ChannelIsActive(BassService.chan) == IcyStation.PLAYING);
        waitFor("the end", () -> messages.contains("1 Not Playing..."));
        assertEquals(IcyStation.STOPPED, BASS.BASS_ChannelIsActive(BassService.chan));
    }

    @Test
    public void reportsPositionAndSeeks() throws Exception {
        File file = folder.newFile("long.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(IcyStation.mp3Frames(400)); // 10.4 s
        }
        play(file.getAbsolutePath());
        waitFor("playing", () -> messages.stream().anyMatch(m -> m.startsWith("15 ")));
        // 32 seeks to the "progress" extra, here 8 within a 10.45 s file; the code 15 reply "15 8"
        // confirms the new position.
        context.sendBroadcast(new Intent("send_to_service_data").putExtra("activityMessage", 32).putExtra("progress", 8));
        waitFor("the new position", () -> messages.contains("15 8"));
        // 400 × 1152 / 44100 = 10.45 s, reported in whole seconds as 10.
        assertEquals(10, controller.get().getTotalTime());
    }

    @Test
    public void notificationPausesResumesAndCloses() throws Exception {
        playStation();
        waitFor("playing", () -> BASS.BASS_ChannelIsActive(BassService.chan) == IcyStation.PLAYING);

        // 29, the notification's play/pause, toggles: the first send pauses and replies "12
        // pause", the second resumes with "12 play".
        send("send_to_service_data", 29);
        waitFor("pause", () -> messages.contains("12 pause"));
        assertEquals(IcyStation.PAUSED, BASS.BASS_ChannelIsActive(BassService.chan));
        send("send_to_service_data", 29);
        waitFor("play", () -> messages.contains("12 play"));
        assertEquals(IcyStation.PLAYING, BASS.BASS_ChannelIsActive(BassService.chan));

        // The action the sleep timer's alarm fires; it must stop the channel and take the service
        // out of the foreground.
        send("send_to_service_data1", 1);
        waitFor("the stream to stop", () -> BASS.BASS_ChannelIsActive(BassService.chan) == IcyStation.STOPPED);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void addressWhereNothingAnswersIsReported() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so connecting fails and code 2 must follow.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        play("http://127.0.0.1:" + port + "/stream");
        waitFor("the error", () -> messages.stream().anyMatch(m -> m.startsWith("2 ")));
    }
}
