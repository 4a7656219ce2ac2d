/*
 * Each entry of the sleep_times array is a minute count, shown through the sleep_minutes format
 * and parsed back by its position on a click, so every entry must parse as a whole number.
 */
package com.velsator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belnolix.singledemo.R;

/**
 * The sleep timer: the picked time schedules the broadcast that stops playback, as the
 * notification's close does, and replaces any time picked before.
 */
public class TimerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private String[] minutes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer);
		minutes = getResources().getStringArray(R.array.sleep_times);
		String[] labels = new String[minutes.length];
		for (int i = 0; i < minutes.length; i++) {
			labels[i] = getString(R.string.sleep_minutes, minutes[i]);
		}
		ListView lv_sleep_times = (ListView) findViewById(R.id.lv_sleep_times);
		lv_sleep_times.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		lv_sleep_times.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The same action and request code 0 each time make getBroadcast return a match for the
		// earlier PendingIntent, and AlarmManager.set with an equal one replaces its pending
		// alarm.
		PendingIntent stop = PendingIntent.getBroadcast(getApplicationContext(), 0,
				new Intent("send_to_service_data1"), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Time since boot, counting deep sleep, and the device is woken when it fires; an entry of
		// "30" gives 30 × 60 × 1000 = 1,800,000 ms, worked out in long arithmetic.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + Long.parseLong(minutes[position]) * 60 * 1000, stop);
		finish();
	}
}
