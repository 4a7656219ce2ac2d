/*
 * Plays internet radio streams and local audio files from a background service, using the BASS
 * library for most sources and a MediaPlayer for HTTP(S) URLs that end in .m3u8. Screens and
 * notification buttons drive it with broadcasts carrying an integer "activityMessage" code,
 * handled in RequestDataBroadCast, or through direct calls over the binder such as playNextSong.
 * It answers with local "senddata" broadcasts whose "serviceMessage" code tells what kind of
 * update they carry. playNextSong starts an OpenURL thread that opens the source; the timer
 * runnable then polls buffering every 50 ms until playback starts, and timer_duration reports the
 * position every second. The static chan handle and the req counter, guarded by lock, are shared
 * by the main thread, opener threads and BASS callbacks, so only the newest request keeps its
 * stream.
 */
package app.radioservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import app.constant.Constant;
import app.preference.MyPreference;
import app.util.Logger;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.NotificationTarget;
import com.belnolix.singledemo.R;
import com.velsator.HomeActivityNew;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class BassService extends Service implements AudioManager.OnAudioFocusChangeListener {

    private MyPreference myPreference;
    /**
     * Set when an .m3u8 URL is opened, and released and nulled in playNextSong and onDestroy;
     * while it is non-null, the stop, pause and resume codes act on it instead of on BASS.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Static, so it outlives a service instance; onAudioFocusChange reads it to decide whether to
     * resume, and code 29 flips it to toggle play and pause.
     */
    public static boolean isMusicPlaying;
    /**
     * Extension of the recording file; the timer switches it to .aac when the channel type
     * matches, and onDestroy and code 26 reset it to .mp3.
     */
    public static String fileformat = ".mp3";
    private String fileToPlay = "";
    private File file;
    /**
     * Append channel on the recording file, opened lazily by StatusProc and closed when recording
     * is switched off, the stream ends or the service is destroyed.
     */
    private FileChannel recordChannel;
    /**
     * Set by download() or code 22 and read again for every downloaded block, so a change takes
     * effect on the next block.
     */
    private boolean isRec;
    private RequestDataBroadCast requestBroadCast;
    private AudioManager mAudioManager;
    /**
     * Chooses the timer's path: URL streams wait for buffering and tags, while local files start
     * playing at once.
     */
    private boolean isFileFromUrl = true;
    private final IBinder mBinder = new BassServiceBinder();
    /**
     * Both handlers are created with the service, so timer and timer_duration run on that thread,
     * not on the opener threads.
     */
    Handler handler = new Handler();
    Handler handler_duration = new Handler();
    /**
     * Zero after a failed open; OpenURL reports a failure and timer_duration stops rescheduling
     * itself when it sees zero.
     */
    public static int chan; // stream handle
    /**
     * Guards the increment of req and the compare-and-assign of chan, so two OpenURL threads
     * cannot both claim the current stream.
     */
    Object lock = new Object();
    /**
     * Incremented once per OpenURL and passed to BASS as the stream's user value, which lets
     * StatusProc ignore data from a superseded request.
     */
    int req; // request number
    /**
     * Built in CreateNotification and reposted under id 1 whenever remoteViews changes.
     */
    Notification foregroundNote;
    // update stream title from metadata
    BASS.SYNCPROC MetaSync = new BASS.SYNCPROC() {
        // Registered by the timer for BASS_SYNC_META and BASS_SYNC_OGG_CHANGE, so each new title
        // re-reads the tags through DoMeta.
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            DoMeta();
        }
    };
    BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
        // Registered for BASS_SYNC_END on both URL and file streams; it tells screens "Not
        // Playing..." with serviceMessage 1.
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Logger.error("End Data");
            Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 1);
            intent1.putExtra("message", "Not Playing...");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent1);
            try { // a recording of the stream ends with it
                if (recordChannel != null) {
                    recordChannel.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {
        // BASS calls this with the stream's downloaded data because OpenURL sets
        // BASS_STREAM_STATUS; user holds the request number r given at creation.
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            if (buffer != null && length == 0 && (Integer) user == req) {
                // got HTTP/ICY tags, and this is still the current request
                String s;
                try {
                    // Tag bytes are copied into a fresh buffer and decoded as ISO-8859-1; if
                    // decoding fails, the early return also skips recording for this call.
                    CharsetDecoder decoder = Charset.forName("ISO-8859-1").newDecoder();
                    ByteBuffer buff = ByteBuffer.allocate(buffer.limit());
                    buff.put(buffer);
                    buff.position(0);
                    s = decoder.decode(buff).toString();
                } catch (Exception e) {
                    return;
                }
                long progress = BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_BUFFER) * 100
                        / BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_END); // percentage of buffer filled
            }
            // Each block of the current request is appended to temp_radio plus fileformat under
            // HomeActivityNew.DOWNLOAD_PATH; the file is opened in append mode, so earlier content
            // stays in it.
            if (buffer != null && (Integer) user == req) {
                if (isRec) {
                    file = new File(HomeActivityNew.DOWNLOAD_PATH + "/temp_radio" + fileformat);
                    try {
                        // reuse the open recording channel instead of opening the file for every block
                        if (recordChannel == null || !recordChannel.isOpen()) {
                            FileOutputStream fout = new FileOutputStream(file, true);
                            recordChannel = fout.getChannel();
                        }
                        recordChannel.write(buffer);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With recording off, the channel is closed so that turning recording on again
                    // reopens the file and appends to it.
                    try {
                        if (recordChannel != null) {
                            recordChannel.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every focus-loss constant is zero or below (LOSS is -1, LOSS_TRANSIENT -2,
        // LOSS_TRANSIENT_CAN_DUCK -3), so each pauses all BASS output; a gain resumes only if
        // isMusicPlaying says playback was on.
        if (focusChange <= 0) {

            BASS.BASS_Pause();
        } else {
            if (isMusicPlaying) {
                BASS.BASS_Start();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach the service through BassServiceBinder.getService().
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.error("Service Created.....");
        // -1 picks the default output device at 44100 Hz; if initialisation fails, the method
        // returns before audio focus, receivers and both runnables are set up.
        if (!BASS.BASS_Init(-1, 44100, 0)) {
            return;
        }


        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.requestAudioFocus(BassService.this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        myPreference = MyPreference.getInstance(getApplicationContext());
        requestBroadCast = new RequestDataBroadCast();
        // One receiver instance serves all actions; the notification's play/pause button sends
        // send_to_service_data and its close button sends send_to_service_data1.
        registerReceiver(requestBroadCast, new IntentFilter("send_to_service_data"));
        registerReceiver(requestBroadCast, new IntentFilter("send_to_service_data1"));
        registerReceiver(requestBroadCast, new IntentFilter("send_to_service_data_N"));
        registerReceiver(requestBroadCast, new IntentFilter("send_to_service_data_P"));
        // Registered with LocalBroadcastManager rather than the context, which is why onDestroy
        // unregisters it from both.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(requestBroadCast, new IntentFilter("sleeper_time_broadcast"));
        registerReceiver(requestBroadCast, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));

        // Loads the AAC plugin so BASS can decode AAC streams; the result is only logged.
        Log.e("Main", "Logger Value  l;;l;l;  " + BASS.BASS_PluginLoad("libbass_aac.so", 0));
        BASS.BASS_SetConfig(21, 1);

        BASS.BASS_SetConfig(15, 0);
        // Buffered percent is buffered bytes times 100 divided by the end position; for example
        // 80000 of 100000 gives 80, which passes the 75 threshold and starts playback, while 50000
        // gives 50 and reposts this runnable after 50 ms.
        timer = new Runnable() {
            public void run() {
                if (isFileFromUrl) {
                    Log.e("Calling", "Runnable:---");
                    long progressPercent = (BASS.BASS_StreamGetFilePosition(chan,
                            BASS.BASS_FILEPOS_BUFFER) * 100)
                            / BASS.BASS_StreamGetFilePosition(chan,
                            BASS.BASS_FILEPOS_END);
                    long length = BASS.BASS_ChannelGetLength(chan,
                            BASS.BASS_POS_BYTE);
                    BASS.BASS_ChannelBytes2Seconds(chan, length);
                    Log.d("position--", BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_CURRENT) + "");

                    BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
                    BASS.BASS_ChannelGetInfo(chan, info);
                    // Changing fileformat here changes the extension used the next time StatusProc
                    // builds the recording file name.
                    if (info.ctype == 68352) // AAC
                    {
                        BassService.fileformat = ".aac";
                    } else {
                        Logger.error("  Type" + info.ctype);
                    }
                    if (progressPercent > 75
                            || BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_CONNECTED) == 0) // buffered enough, or no longer connected
                    {
                        // playing!
                        String[] tags = (String[]) BASS.BASS_ChannelGetTags(chan,
                                BASS.BASS_TAG_ICY);
                        if (tags == null) {
                            tags = (String[]) BASS.BASS_ChannelGetTags(chan,
                                    BASS.BASS_TAG_HTTP); // no ICY tags, try HTTP
                        }
                        if (tags != null) {
                            for (String s : tags) {
                                // Case-insensitive match on the 9-character prefix, so
                                // "ICY-NAME:My Station" sends "My Station" to screens as
                                // serviceMessage 4.
                                if (s.regionMatches(true, 0, "icy-name:", 0,
                                        9)) {
                                    Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 4);
                                    intent1.putExtra("message", s.substring(9));
                                    LocalBroadcastManager
                                            .getInstance(
                                                    BassService.this
                                                            .getApplicationContext())
                                            .sendBroadcast(intent1);

                                } else if (s.regionMatches(true, 0, "icy-url:", 0,
                                        8)) {
                                }
                            }
                        }
                        // Reads the title once before the syncs exist, so the first title shows
                        // without waiting for a metadata change.
                        DoMeta();
                        BASS.BASS_ChannelSetSync(
                                chan,
                                BASS.BASS_SYNC_META,
                                0,
                                MetaSync, 0); // Shoutcast
                        BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_OGG_CHANGE,
                                0, MetaSync, 0); // Icecast/OGG

                        // Syncs belong to this chan, so each newly opened stream gets its own set
                        // here.
                        BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, EndSync, 0); // set sync to end of stream
                        BASS.BASS_ChannelPlay(chan, false); // play it!

                    } else {
                        // While waiting, screens get "buffering... N%" as serviceMessage 4 on
                        // every 50 ms tick.
                        Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 4);
                        intent1.putExtra("message", String.format(
                                "buffering... %d%%", progressPercent));
                        LocalBroadcastManager.getInstance(
                                BassService.this.getApplicationContext())
                                .sendBroadcast(intent1);
                        handler.postDelayed(timer, 50);
                    }
                } else// file From SDcard
                {
                    // Local files need no buffering or tags, so playback starts on the first tick.
                    BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, EndSync, 0); // set sync to end of stream
                    BASS.BASS_ChannelPlay(chan, false); // play it!

                }
            }
        };

        timer_duration = new Runnable() {
            // Every second while chan is non-zero, sends serviceMessage 15 with the current and
            // total time in whole seconds as strings; once chan is zero it stops reposting itself.
            public void run() {
                if (chan != 0) {
                    Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 15);
                    intent1.putExtra("message", getCurrentPosition() + "");
                    intent1.putExtra("message_total", getTotalTime() + "");
                    LocalBroadcastManager
                            .getInstance(
                                    BassService.this
                                            .getApplicationContext())
                            .sendBroadcast(intent1);

                    handler_duration.postDelayed(this, 1000);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        Logger.error("Service Destory.....");
        isMusicPlaying = false;
        fileformat = ".mp3";
        Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 16);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent1);
        BASS.BASS_Free();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (notificationmanager != null) {
            notificationmanager.cancel(1);
        }

        // Removes the foreground state together with its notification.
        stopForeground(true);
        // Unregistering throws if the receiver was never registered, for instance when BASS_Init
        // failed; the catch swallows it, so a failure here skips the remaining calls in this
        // block.
        try {
            unregisterReceiver(requestBroadCast);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(requestBroadCast);
            mAudioManager.abandonAudioFocus(this);
            if (recordChannel != null) {
                recordChannel.close();
            }
        } catch (Exception e) {
        }
        // Drops any pending duration tick so it cannot run after the service is gone.
        if (handler_duration != null)
            handler_duration.removeCallbacks(timer_duration);

        super.onDestroy();
    }

    // update stream title from metadata
    void DoMeta() {
        String meta = (String) BASS
                .BASS_ChannelGetTags(chan, BASS.BASS_TAG_META);
        if (meta != null) { // got Shoutcast metadata
            int a = meta.indexOf("StreamTitle='");
            if (a >= 0) {
                int b = meta.indexOf("';", a + 13); // the title may hold an apostrophe
                if (b < 0) { // or lack its end
                    int lastQuote = meta.lastIndexOf('\'');
                    // For a cut-off string such as "StreamTitle='Live", the only quote is the
                    // opening one at 12, which is not past a + 12, so the title runs to the end
                    // and becomes "Live".
                    b = lastQuote > a + 12 ? lastQuote : meta.length();
                }
                // get stream title
                String title = meta.substring(a + 13, b);
                Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 3);
                intent1.putExtra("message", title);
                // Shoutcast gives no separate artist, so ARTIST becomes "NA", which
                // updateNotification reads as no artist.
                Constant.ARTIST = "NA";
                Constant.ALBUM = title;
                LocalBroadcastManager.getInstance(
                        getApplicationContext()).sendBroadcast(
                        intent1);
            }
        } else {
            // OGG tags are key=value strings matched case-insensitively; if a key repeats, the
            // last value wins, and nothing is sent unless a title is found.
            String[] tags = (String[]) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_OGG);
            if (tags != null) { // got Icecast/OGG tags
                String title = null, artist = null;
                for (String s : tags) {
                    if (s.regionMatches(true, 0, "artist=", 0, 7)) {
                        artist = s.substring(7);
                    } else if (s.regionMatches(true, 0, "title=", 0, 6)) {
                        title = s.substring(6);
                    }
                }

                if (title != null) {
                    if (artist != null) {
                        Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 3);
                        // Screens get "title - artist", for example "Song - Band", and the
                        // notification builds the same order from ALBUM and ARTIST.
                        intent1.putExtra("message", title + " - " + artist);
                        Constant.ALBUM = title;
                        Constant.ARTIST = artist;
                        LocalBroadcastManager.getInstance(
                                getApplicationContext()).sendBroadcast(
                                intent1);
                    } else {
                        Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 3);
                        intent1.putExtra("message", title);
                        Constant.ALBUM = title;
                        Constant.ARTIST = "NA";
                        LocalBroadcastManager.getInstance(
                                getApplicationContext()).sendBroadcast(
                                intent1);
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it; playback is started only
        // through playNextSong or code 21.
        return Service.START_NOT_STICKY;
    }

    /**
     * Frees the current BASS stream and releases any MediaPlayer before the opener thread starts;
     * BASS_Start undoes an earlier BASS_Pause, which would otherwise keep the new channel silent,
     * and the notification is built before the connection result is known.
     */
    public void playNextSong(String name) {

        BASS.BASS_StreamFree(chan);
        if (mediaPlayer != null) { // the old playlist's player, too
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Thread t = new Thread(new OpenURL(name));
        t.start();
        BASS.BASS_Start();
        isMusicPlaying = true;
        CreateNotification();

    }

    /**
     * Runs on its own thread because creating a URL stream or preparing a MediaPlayer blocks while
     * connecting.
     */
    public class OpenURL implements Runnable {
        String url;

        public OpenURL(String url) {
            this.url = url;
        }

        public void run() {
            int r, c = 0;
            synchronized (lock) { // make sure only 1 thread at a time can
                // do the following
                r = ++req; // increment the request counter for this
                // request
            }
            // Frees the previous stream right away so old audio stops while the new source
            // connects.
            BASS.BASS_StreamFree(chan); // close old stream
            Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 1);
            intent1.putExtra("message", "Connecting...");
            LocalBroadcastManager.getInstance(
                    getApplicationContext()).sendBroadcast(intent1);


            if (url.startsWith("http:") || url.startsWith("https:")) {
                if (url.endsWith(".m3u8")) {
                    // This path never sets chan, so neither timer is posted; a failure to prepare
                    // is reported as serviceMessage 2.
                    isFileFromUrl = true;
                    try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(url);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        intent1 = new Intent("senddata").putExtra("serviceMessage", 2);
                        LocalBroadcastManager.getInstance(
                                getApplicationContext()).sendBroadcast(intent1);
                    }
                } else {
                    isFileFromUrl = true;
                    // STATUS routes downloaded data to StatusProc with r as its user value, and
                    // AUTOFREE lets BASS free the stream once it ends.
                    c = BASS.BASS_StreamCreateURL(
                            url, 0, BASS.BASS_STREAM_BLOCK
                                    | BASS.BASS_STREAM_STATUS
                                    | BASS.BASS_STREAM_AUTOFREE
                            , StatusProc, r); // open URL
                }
            } else {
                isFileFromUrl = false;
                // Anything that is not an http: or https: URL is opened as a local file path.
                c = BASS.BASS_StreamCreateFile(url, 0, 0, 0);
            }

            // The .m3u8 branch leaves c at 0, so the request check and the timers are skipped for
            // it.
            if (!url.endsWith(".m3u8")) {
                synchronized (lock) { // make sure only 1 thread at a time
                    // can do the following
                    if (r != req) { // there is a newer request, discard
                        // this stream
                        if (c != 0)
                            BASS.BASS_StreamFree(c); // free
                        // the
                        // stream
                        return;
                    }
                    chan = c; // this is now the current stream
                }
                // check it
                if (BassService.chan == 0) {
                    // serviceMessage 2 tells screens that opening failed.
                    intent1 = new Intent("senddata").putExtra("serviceMessage", 2);
                    LocalBroadcastManager.getInstance(
                            getApplicationContext()).sendBroadcast(intent1);
                } else {
                    Log.e("OpenURL:>", "OpenURL:->Play Song");
                    handler.postDelayed(timer, 50);
                    handler_duration.postDelayed(timer_duration, 1000);

                }
            }
        }
    }

    public void download(boolean isRec) {
        // Takes effect on the next block StatusProc receives; turning it off closes the recording
        // channel on that block.
        this.isRec = isRec;
    }

    NotificationCompat.Builder builder;

    public int getChannel() {
        // Returns the static handle, which is zero when no stream is open.
        return chan;
    }

    public void setNotificationTitle(String fileToPlay) {
        this.fileToPlay = fileToPlay;
    }

    NotificationManager notificationmanager;
    RemoteViews remoteViews;

    /**
     * "pause" and "play" only swap the button icon and repost; any other state reloads the station
     * image through Glide and sets the title from Constant.ALBUM, adding " - ARTIST" unless the
     * artist is "NA".
     */
    void updateNotification(String state) {

        try {
            if (state.equals("pause")) {

                remoteViews.setImageViewResource(R.id.btnPlayPause,
                        R.drawable.noti_play_button);
                notificationmanager.notify(1, foregroundNote);
                isMusicPlaying = false;

            } else if (state.equalsIgnoreCase("play")) {
                remoteViews.setImageViewResource(R.id.btnPlayPause,
                        R.drawable.noti_pause_button);
                notificationmanager.notify(1, foregroundNote);
                isMusicPlaying = true;
            } else {

                Glide.with(getApplicationContext()).load(Constant.IMAGE).asBitmap().placeholder(R.drawable.app_icon_grey).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(notificationTarget);
                String album = MyPreference.getInstance(
                        getApplicationContext()).getLastAlbumURLTitle();

                if (Constant.ARTIST.equalsIgnoreCase("NA")) {
                    remoteViews.setTextViewText(R.id.tv_title, Constant.ALBUM);
                } else {
                    remoteViews.setTextViewText(R.id.tv_title, Constant.ALBUM + " - " + Constant.ARTIST);

                }

                notificationmanager.notify(1, foregroundNote);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // FOR CREATING NOTIFICATION
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void CreateNotification() {

        // Builds the custom notification layout with the pause icon, since it is created when
        // playback starts.
        final String album = MyPreference.getInstance(getApplicationContext())
                .getLastAlbumURLTitle();

        final long now = System.currentTimeMillis();

        Context mContext = getApplicationContext();

        remoteViews = new RemoteViews(getPackageName(),
                R.layout.notification_layout);
        remoteViews.setTextViewText(R.id.tv_title, Constant.ALBUM);

        remoteViews.setImageViewResource(R.id.btnPlayPause,
                R.drawable.noti_pause_button);

        builder = new NotificationCompat.Builder(this);

        foregroundNote = builder
                .setSmallIcon(R.drawable.app_icon)
                .setTicker(getResources().getString(R.string.app_name))
                .setAutoCancel(true)
                .setOngoing(true)
                .setContent(remoteViews)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigPictureStyle())
                .build();

        foregroundNote.flags |= Notification.FLAG_AUTO_CANCEL;

        // The pause button sends activityMessage 29, which toggles between play and pause, and the
        // close button uses a different action; the two broadcast PendingIntents differ by action,
        // so sharing request code 1000 does not merge them.
        Intent pause_Intent = new Intent("send_to_service_data");
        pause_Intent.putExtra("activityMessage", 29);
        PendingIntent pause_PIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 1000, pause_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnPlayPause, pause_PIntent);

        Intent close_Intent = new Intent("send_to_service_data1");
        close_Intent.putExtra("activityMessage", 1);
        PendingIntent close_PIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 1000, close_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnClose, close_PIntent);

        Intent iv_station_Intent = new Intent(getApplicationContext(), HomeActivityNew.class);
        PendingIntent iv_station_PIntent = PendingIntent.getActivity(getApplicationContext(),
                1000, iv_station_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_station, iv_station_PIntent);

        Intent intent = new Intent(getApplicationContext(), HomeActivityNew.class);
        intent.putExtra("comefrom", "music_player");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openMain = PendingIntent.getActivity(getApplicationContext(), 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // The same layout serves as the expanded view, so the controls also show when the
        // notification is expanded.
        foregroundNote.bigContentView = remoteViews;

        foregroundNote.contentIntent = openMain;

        notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Once the image is loaded, the target puts the bitmap into iv_station and reposts
        // notification id 1.
        notificationTarget = new NotificationTarget(mContext, remoteViews, R.id.iv_station, foregroundNote, 1);

        Log.d("image_url", Constant.IMAGE);
        // When Constant.IMAGE equals "yy" ignoring case, the bundled grey icon is loaded instead
        // of a URL.
        if (Constant.IMAGE.equalsIgnoreCase("yy")) {
            Glide.with(getApplicationContext()).load(R.drawable.app_icon_grey).asBitmap().placeholder(R.drawable.app_icon_grey).diskCacheStrategy(DiskCacheStrategy.NONE).into(notificationTarget);
        } else {
            Glide.with(getApplicationContext()).load(Constant.IMAGE).asBitmap().placeholder(R.drawable.app_icon_grey).diskCacheStrategy(DiskCacheStrategy.NONE).into(notificationTarget);
        }

        // Every notify and cancel in this class uses id 1, so those updates replace this
        // foreground notification.
        startForeground(1, foregroundNote);
    }

    private PendingIntent pendIntent;
    NotificationTarget notificationTarget;


    Runnable timer;
    Runnable timer_duration;

    private class RequestDataBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Volume changes are passed on as a local "vol_changed" broadcast so screens can
            // update their volume bars.
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                // let the screens' volume bars follow the change
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("vol_changed"));
            } else if (!intent.getAction().equalsIgnoreCase("sleeper_time_broadcast")) {
                if (intent.getAction().equalsIgnoreCase(
                        "send_to_service_data1")) // STOP
                {
                    // Stop: a MediaPlayer is stopped but kept; otherwise the BASS stream is freed
                    // and the foreground notification removed.
                    if (BassService.mediaPlayer != null) {

                        mediaPlayer.stop();
                    } else {

                        BASS.BASS_StreamFree(chan);
                        stopForeground(true);
                    }
                } else {
                    // A missing code defaults to 0, which matches no case.
                    int mess = intent.getIntExtra("activityMessage", 0);
                    Log.d("position", "" + mess);
                    switch (mess) {
                        case 22:
                            BassService.this.isRec = intent.getExtras().getBoolean("recStatus");
                            break;
                        case 21:
                            Logger.error("Play Song..." + myPreference.getLastAlbumURL());
                            // Code 21 plays the last album URL saved in preferences and prepares
                            // its title text.
                            fileToPlay = myPreference.getLastAlbumURLTitle() + " - playing";
                            playNextSong(myPreference.getLastAlbumURL());
                            break;
                        case 23:
                            DoMeta();
                            break;
                        case 24:
                            // Codes 24 and 25 pause and resume the MediaPlayer when one exists,
                            // otherwise all BASS output, and update the icon to match.
                            if (mediaPlayer != null) {
                                mediaPlayer.pause();
                                updateNotification("pause");
                                isMusicPlaying = false;
                            } else {
                                BASS.BASS_Pause();
                                updateNotification("pause");
                                isMusicPlaying = false;
                            }
                            break;
                        case 25:
                            if (mediaPlayer != null) {
                                mediaPlayer.start();
                                updateNotification("play");
                                isMusicPlaying = true;
                            } else {
                                BASS.BASS_Start();
                                updateNotification("play");
                                isMusicPlaying = true;
                            }
                            break;
                        case 26:
                            // Code 26 removes the notification and resets the playing flag and
                            // file format.
                            notificationmanager.cancel(1);
                            isMusicPlaying = false;
                            fileformat = ".mp3";
                            break;
                        case 27:
                            // Codes 27 and 28 repost the current notification unchanged.
                            notificationmanager.notify(1, foregroundNote);
                            break;
                        case 28:
                            notificationmanager.notify(1, foregroundNote);
                            break;
                        case 20:
                            updateNotification("albumart");
                            break;
                        case 29:
                            // Code 29 comes from the notification button: it flips icon and flag,
                            // tells screens "pause" or "play" as serviceMessage 12, then pauses or
                            // starts BASS output.
                            if (BassService.isMusicPlaying) {
                                remoteViews.setImageViewResource(
                                        R.id.btnPlayPause,
                                        R.drawable.noti_play_button);
                                notificationmanager.notify(1, foregroundNote);
                                isMusicPlaying = false;
                                Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 12);
                                intent1.putExtra("message", "pause");
                                LocalBroadcastManager
                                        .getInstance(
                                                getApplicationContext())
                                        .sendBroadcast(intent1);
                                BASS.BASS_Pause();

                            } else {
                                remoteViews.setImageViewResource(
                                        R.id.btnPlayPause,
                                        R.drawable.noti_pause_button);
                                notificationmanager.notify(1, foregroundNote);
                                isMusicPlaying = true;
                                Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 12);
                                intent1.putExtra("message", "play");
                                LocalBroadcastManager
                                        .getInstance(
                                                getApplicationContext())
                                        .sendBroadcast(intent1);
                                BASS.BASS_Start();
                            }
                            break;
                        case 30:
                            // Codes 30 and 31 show the pause icon, resume output and tell screens
                            // "next" (serviceMessage 13) or "prev" (serviceMessage 14).
                            remoteViews.setImageViewResource(
                                    R.id.btnPlayPause,
                                    R.drawable.noti_pause_button);
                            notificationmanager.notify(1, foregroundNote);
                            isMusicPlaying = true;
                            Intent intent1 = new Intent("senddata").putExtra("serviceMessage", 13);
                            intent1.putExtra("message", "next");
                            LocalBroadcastManager
                                    .getInstance(
                                            getApplicationContext())
                                    .sendBroadcast(intent1);
                            BASS.BASS_Start();
                            break;
                        case 31:
                            remoteViews.setImageViewResource(
                                    R.id.btnPlayPause,
                                    R.drawable.noti_pause_button);
                            notificationmanager.notify(1, foregroundNote);
                            isMusicPlaying = true;
                            intent1 = new Intent("senddata").putExtra("serviceMessage", 14); // the local of case 30
                            intent1.putExtra("message", "prev");
                            LocalBroadcastManager
                                    .getInstance(
                                            getApplicationContext())
                                    .sendBroadcast(intent1);
                            BASS.BASS_Start();
                            break;
                        case 32:
                            // Code 32 seeks to the given number of seconds.
                            int progress = intent.getExtras().getInt("progress");
                            Log.d("progress--", progress + "");
                            seekTo(progress);
                            break;
                    }
                }
            }

        }
    }

    public void Pause() {

    }

    public int getCurrentPosition() {
        // Converts the byte position to seconds and truncates, so 95.7 s reports 95.
        return (int) BASS.BASS_ChannelBytes2Seconds(chan, BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE));
    }

    public int getTotalTime() {
        // Total length in seconds, truncated the same way.
        return (int) BASS.BASS_ChannelBytes2Seconds(chan, BASS.BASS_ChannelGetLength(chan, BASS.BASS_POS_BYTE));
    }

    public void seekTo(int progress) {
        // Seconds are converted to bytes for this channel; for 44.1 kHz 16-bit stereo, 30 s
        // becomes 30 × 176400 = 5292000 bytes.
        BASS.BASS_ChannelSetPosition(chan, BASS.BASS_ChannelSeconds2Bytes(chan, progress), BASS.BASS_POS_BYTE);
    }

    class RunnableParam implements Runnable {
        Object param;

        RunnableParam(Object p) {
            param = p;
        }

        public void run() {
        }
    }

    /**
     * The Binder class that holds a reference to this Service.
     */
    public class BassServiceBinder extends Binder {
        /**
         * Bound clients in the same process use this to call the service's methods directly.
         */
        public BassService getService() {
            return BassService.this;
        }
    }

    void setUpAsForeground(String text) {

    }
}
