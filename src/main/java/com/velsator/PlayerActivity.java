/*
 * Plays one item from a list passed in by the caller and lets the user pause or resume it, change
 * the music volume, share, or open the sleep timer. onCreate starts BassService if it isn't
 * running and reads position, list_data and isPlayAuto from the extras. It then uses
 * onBassServiceConnected to decide whether to resume the current item or to save and start a new
 * one. Commands reach the service as global broadcasts with action send_to_service_data and an
 * integer activityMessage. Replies and volume changes arrive through LocalBroadcastManager
 * receivers registered in onCreate and removed in onDestroy. The play button's tag, "play" or
 * "pause", is the state that onClick and onBackPressed both read.
 */
package com.velsator;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.constant.Constant;
import app.imageloader.ImageLoader;
import app.preference.MyPreference;
import app.radioservice.BassService;
import app.util.Logger;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.belnolix.singledemo.R;
import com.un4seen.bass.BASS;

import java.util.ArrayList;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Received as a Serializable extra; position indexes into it for the title, link and image.
	 */
	private ArrayList<CurrentPlayListBean> list;
	private int position;
	private ImageView btnPlayPause, ivImageView, iv_recordlist, iv_record, iv_share, iv_sleep;
	private ImageLoader mImageLoader;
	private AudioManager audioManager;
	private VolumeChangedBroadcast mVolumeChangedBroadcast;
	private SeekBar seekBar;
	private RefreshDataBroadCast refreshBroadCast;
	/**
	 * Link of the current item with every "url=" removed; this is the value saved as the last
	 * album URL.
	 */
	private String url;
	/**
	 * One Intent reused for every command; each putExtra overwrites activityMessage, so a
	 * broadcast carries only the latest code.
	 */
	private Intent intentForService;
	TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_new);
		isAudioPlayService();
		position = getIntent().getExtras().getInt("position");
		list = (ArrayList<CurrentPlayListBean>) getIntent().getExtras().getSerializable("list_data");
		btnPlayPause = (ImageView) findViewById(R.id.iv_playpause);
		mImageLoader = ImageLoader.getInstance(this);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		iv_recordlist = (ImageView) findViewById(R.id.iv_record_list);
		iv_record = (ImageView) findViewById(R.id.iv_record);
		iv_share = (ImageView) findViewById(R.id.iv_share);
		iv_sleep = (ImageView) findViewById(R.id.iv_sleep);

		seekBar.setVisibility(View.VISIBLE);
		iv_record.setVisibility(View.GONE);
		iv_recordlist.setVisibility(View.GONE);

		tv_title = (TextView) findViewById(R.id.tv_title);

		Constant.ALBUM = list.get(position).getTitle();

		ivImageView = (ImageView) findViewById(R.id.iv_songimage);
		// Tag "play" is the starting state; onClick flips it, and onBackPressed frees BASS only
		// when it reads "pause".
		btnPlayPause.setTag("play");

		intentForService = new Intent("send_to_service_data");

		if (list != null) {
			tv_title.setText(list.get(position).getTitle());
			url = list.get(position).getLink().replace("url=", "");

			onBassServiceConnected();
			setVolumeControls();
			if (list.get(position).getImage().length() > 0) {
				mImageLoader.DisplayImage(list.get(position).getImage(), ivImageView);
			} else {
				ivImageView.setImageDrawable(getResources().getDrawable(R.drawable.app_icon));
			}
			btnPlayPause.setOnClickListener(this);

			refreshBroadCast = new RefreshDataBroadCast();
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshBroadCast, new IntentFilter("senddata"));

			// One receiver is registered for both vol_changed and sleeper_time_broadcast, but its
			// onReceive acts only on vol_changed. Unregistering it once in onDestroy removes both
			// registrations.
			mVolumeChangedBroadcast = new VolumeChangedBroadcast();
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mVolumeChangedBroadcast, new IntentFilter("vol_changed"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mVolumeChangedBroadcast, new IntentFilter("sleeper_time_broadcast"));
		} else {
			Toast.makeText(getApplicationContext(), "Please select any channel first.", Toast.LENGTH_SHORT).show();
		}

		MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.admob_id));
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		iv_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HomeActivityNew.share(PlayerActivity.this);
			}
		});

		iv_sleep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(PlayerActivity.this, TimerActivity.class));
			}
		});

	}

	/**
	 * There are three cases. If the saved last URL equals this item's link and the BASS channel is
	 * playing, code 23 is sent and the button is deselected. If it equals but nothing is playing,
	 * playback starts only when isPlayAuto is true. If it differs, the stripped url, image and
	 * title are saved as the new last album before the same isPlayAuto check. getBoolean returns
	 * false when isPlayAuto is absent.
	 */
	private void onBassServiceConnected() {
		if (MyPreference.getInstance(getApplicationContext()).getLastAlbumURL()
				.equalsIgnoreCase(list.get(position).getLink())) {
			Logger.error("Enter in the first condition");
			if (BASS.BASS_ChannelIsActive(BassService.chan) == BASS.BASS_ACTIVE_PLAYING) {
				Logger.error("Enter in the first condition  MusicService.isMediaPlayerRunning()==1");
				intentForService.putExtra("activityMessage", 23);
				sendBroadcast(intentForService);
				btnPlayPause.setSelected(false);
			} else {
				Logger.error("Enter in the first condition  MusicService.isMediaPlayerRunning()!=1");
				if (getIntent().getExtras().getBoolean("isPlayAuto")) {
					startMusicPlayer();
				}
			}
		} else {
			Logger.error("Enter in the else condition");
			MyPreference.getInstance(getApplicationContext()).setLastAlbumURL(url);
			MyPreference.getInstance(getApplicationContext()).setLastAlbumURLImage(list.get(position).getImage());
			MyPreference.getInstance(getApplicationContext()).setLastAlbumURLTitle(list.get(position).getTitle());
			if (getIntent().getExtras().getBoolean("isPlayAuto")) {
				startMusicPlayer();
			}

		}
	}

	private void setVolumeControls() {
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// The seek bar runs from 0 to the music stream's maximum and starts at the current volume.
		seekBar.setMax(maxVolume);
		seekBar.setProgress(currentVolume);

		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser is ignored, so the receiver's setProgress also writes the
						// volume back; flag 0 shows no system volume UI.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
					}
				});
	}

	@Override
	public void onClick(View view) {

		if (view == btnPlayPause) {
			// With tag "play", code 24 is sent and the state becomes "pause"; otherwise code 25 is
			// sent and the state returns to "play".
			if (btnPlayPause.getTag().toString().equalsIgnoreCase("play")) {

				intentForService.putExtra("activityMessage", 24);
				sendBroadcast(intentForService);
				btnPlayPause.setTag("pause");
				btnPlayPause.setSelected(true);
			} else {

				intentForService.putExtra("activityMessage", 25);
				sendBroadcast(intentForService);
				btnPlayPause.setSelected(false);
				btnPlayPause.setTag("play");
			}
		}
	}

	@Override
	public void onDestroy() {

		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mVolumeChangedBroadcast);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshBroadCast);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Logger.error("Position:-->" + position);

		// Tag "pause" frees all BASS resources and stops the service before leaving; the position
		// is saved as the last album item in both cases.
		if (btnPlayPause.getTag().toString().equalsIgnoreCase("pause")) {
			BASS.BASS_Free();
			stopService(new Intent(getApplicationContext(), BassService.class));
		}
		MyPreference.getInstance(this).setLastAlbumItemPos(position);

		super.onBackPressed();

	}

	private void isAudioPlayService() {
		if (!isMyServiceRunning()) {
			Logger.error("  MusicPlayer Service Start ...");
			startService(new Intent(PlayerActivity.this, BassService.class));
		}
	}

	private boolean isMyServiceRunning() {
		// Same class-name scan as in Fragment_Recording, matching BassService among all running
		// services.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("app.radioservice.BassService".equals(service.service.getClassName())) {
				Logger.error("  MusicPlayer Service Is running...");
				return true;
			}
		}
		Logger.error("  MusicPlayer Service Is not running...");
		return false;
	}

	private void startMusicPlayer() {
		// Makes sure the service is started before code 21 is sent to it.
		isAudioPlayService();
		Logger.error("Sending the broadcast..... for play songs");
		intentForService.putExtra("activityMessage", 21);
		sendBroadcast(intentForService);
	}

	private class VolumeChangedBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The null guard keeps this receiver working even if it runs before setVolumeControls
			// has set audioManager.
			if (intent.getAction().equalsIgnoreCase("vol_changed")) {
				if (audioManager == null) {
					audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				}
				int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				seekBar.setProgress(currentVolume);
			}
		}
	}

	private class RefreshDataBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing serviceMessage reads as 0 and falls to default. Codes 5 and 9 only clear
			// the selected look and leave the tag as it is, so the next click still follows the
			// tag's value.
			int serviceMessage = intent.getIntExtra("serviceMessage", 0);
			switch (serviceMessage) {
				case 20:
					Logger.error("Songs Playing...");
					break;
				case 5:
					btnPlayPause.setSelected(false);
					break;
				case 9:
					btnPlayPause.setSelected(false);
					break;
				case 2:
					Logger.error("Can't play the stream");
					break;
				default:
					break;
			}

		}
	}

}
