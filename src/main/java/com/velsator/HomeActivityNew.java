/*
 * The main screen starts or rejoins the station and drives BassService only through broadcasts.
 * Commands go out system-wide as "send_to_service_data" with an int "activityMessage": 21 plays
 * the stored address, 22 records, 23 is sent when rejoining, 24 pauses and 25 resumes. Replies
 * come back over LocalBroadcastManager as "senddata" with "serviceMessage", and
 * RefreshDataBroadCast turns them into title text and play/pause state. The shared iv_playpause
 * tag "play" means playing, so a click pauses.
 */
package com.velsator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.constant.Constant;
import app.preference.MyPreference;
import app.radioservice.BassService;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.belnolix.singledemo.R;
import com.un4seen.bass.BASS;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HomeActivityNew extends AppCompatActivity implements View.OnClickListener {

	public static String DOWNLOAD_PATH;
	public static ImageView iv_playpause;
	private ImageView iv_record, iv_record_list, iv_share, iv_sleep;
	private TextView tv_title;
	private boolean isRecording;
	private Intent intentForService;
	private RefreshDataBroadCast refreshBroadCast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_new);

		// BassService writes temp_radio plus its file format into DOWNLOAD_PATH while recording,
		// and onClick renames that file here, so the folder is made and the static set before any
		// record click.
		File directory = new File(getExternalFilesDir(null), "recordings");
		if (!directory.isDirectory()) {
			directory.mkdirs();
		}
		DOWNLOAD_PATH = directory.getAbsolutePath();

		iv_playpause = (ImageView) findViewById(R.id.iv_playpause);
		iv_record = (ImageView) findViewById(R.id.iv_record);
		iv_record_list = (ImageView) findViewById(R.id.iv_record_list);
		iv_share = (ImageView) findViewById(R.id.iv_share);
		iv_sleep = (ImageView) findViewById(R.id.iv_sleep);
		tv_title = (TextView) findViewById(R.id.tv_title);

		// Either branch below leaves the station playing, so the button starts in the playing
		// state, where a click pauses.
		iv_playpause.setTag("play");
		iv_playpause.setOnClickListener(this);
		iv_record.setOnClickListener(this);
		iv_record_list.setOnClickListener(this);
		iv_share.setOnClickListener(this);
		iv_sleep.setOnClickListener(this);

		// One Intent is reused for every command: putExtra replaces "activityMessage" each time,
		// but "recStatus", once set, rides along on every later command.
		intentForService = new Intent("send_to_service_data");
		refreshBroadCast = new RefreshDataBroadCast();
		// Registered with LocalBroadcastManager, so it hears only in-app local broadcasts;
		// onDestroy must unregister this same instance.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshBroadCast, new IntentFilter("senddata"));

		// opened again while the station plays: show its title instead of restarting it
		if (MyPreference.getInstance(getApplicationContext()).getLastAlbumURL().equalsIgnoreCase(Constant.STATION_URL)
				&& BASS.BASS_ChannelIsActive(BassService.chan) == BASS.BASS_ACTIVE_PLAYING) {
			intentForService.putExtra("activityMessage", 23);
			sendBroadcast(intentForService);
		} else {
			playStation();
		}

		MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.admob_id));
		AdView adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * The service takes the address to play from MyPreference, so it is stored before 21 is sent;
	 * ALBUM also feeds the share text.
	 */
	private void playStation() {
		MyPreference preference = MyPreference.getInstance(getApplicationContext());
		preference.setLastAlbumURL(Constant.STATION_URL);
		preference.setLastAlbumURLTitle(getString(R.string.app_name));
		Constant.ALBUM = getString(R.string.app_name);
		startService(new Intent(this, BassService.class));
		intentForService.putExtra("activityMessage", 21);
		sendBroadcast(intentForService);
	}

	@Override
	public void onClick(View view) {
		if (view == iv_playpause) {
			if (iv_playpause.getTag().toString().equalsIgnoreCase("play")) {
				intentForService.putExtra("activityMessage", 24);
				sendBroadcast(intentForService);
				iv_playpause.setTag("pause");
				iv_playpause.setSelected(true);
			} else {
				// Only the station can be resumed with 25; if another address was stored since,
				// the station is stored and started again instead.
				if (MyPreference.getInstance(getApplicationContext()).getLastAlbumURL().equalsIgnoreCase(Constant.STATION_URL)) {
					intentForService.putExtra("activityMessage", 25);
					sendBroadcast(intentForService);
				} else {
					playStation(); // a recording played meanwhile
				}
				iv_playpause.setTag("play");
				iv_playpause.setSelected(false);
			}
		} else if (view == iv_record) {
			// The recording state lives only in this activity, flipped on each click and sent
			// along as "recStatus".
			isRecording = !isRecording;
			intentForService.putExtra("activityMessage", 22);
			intentForService.putExtra("recStatus", isRecording);
			sendBroadcast(intentForService);
			iv_record.setSelected(isRecording);
			if (!isRecording) {
				// On stop the temporary file is renamed to a time stamp down to milliseconds, so
				// two recordings stopped within the same second still get different names.
				File temp = new File(DOWNLOAD_PATH, "temp_radio" + BassService.fileformat);
				String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
				temp.renameTo(new File(DOWNLOAD_PATH, name + BassService.fileformat));
			}
		} else if (view == iv_record_list) {
			startActivity(new Intent(this, Fragment_Recording.class));
		} else if (view == iv_share) {
			share(this);
		} else if (view == iv_sleep) {
			startActivity(new Intent(this, TimerActivity.class));
		}
	}

	/** Offers to share what is playing now. */
	static void share(Activity activity) {
		String appName = activity.getResources().getString(R.string.app_name);
		String storeLink = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();

		// ALBUM is the app's name once playStation has run, and "" before that.
		String listening = " I am Listening to " + Constant.ALBUM + " on " + appName;
		String invitation = ".You too can listen by using this app: " + storeLink;

		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, listening + invitation);

		activity.startActivity(Intent.createChooser(i, "Share via"));
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshBroadCast);
		super.onDestroy();
	}

	private class RefreshDataBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "serviceMessage" reads as 0 and falls to default, so a broadcast on this
			// action without it changes nothing.
			switch (intent.getIntExtra("serviceMessage", 0)) {
				case 1: // connecting, or not playing
				case 3: // the title now playing
				case 4: // buffering, or the station's name
					tv_title.setText(intent.getStringExtra("message"));
					break;
				case 2:
					tv_title.setText(R.string.stream_error);
					break;
				case 12: // the notification's play/pause
					// Any message other than "pause", null included, shows the playing state;
					// calling equals on the literal avoids a null dereference.
					boolean paused = "pause".equals(intent.getStringExtra("message"));
					iv_playpause.setTag(paused ? "pause" : "play");
					iv_playpause.setSelected(paused);
					break;
				default:
					break;
			}
		}
	}
}
