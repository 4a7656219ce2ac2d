/*
 * Lists every regular file in the download folder as a row, in reverse of the order listFiles
 * returns them, and lets the user open a row in the player or delete its file. SetList fills two
 * parallel lists at matching indexes. list holds a CurrentPlayListBean per file and files holds
 * the File itself, and both the adapter and the delete dialog index into them by row position.
 * Each time a row is drawn, the file's duration is read with CheapSoundFile and written back into
 * its bean. A row tap hands the whole bean list and the row position to PlayerActivity.
 */
package com.velsator;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.imageloader.ImageLoader;
import app.radioservice.BassService;
import app.util.CheapSoundFile;
import app.util.Logger;

import com.belnolix.singledemo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Fragment_Recording extends AppCompatActivity implements AdapterView.OnItemClickListener {

	public ListView lv_recording;
	File directory;
	/**
	 * One bean per row, passed whole to PlayerActivity on tap; index i must refer to the same file
	 * as index i of files.
	 */
	private ArrayList<CurrentPlayListBean> list;
	private boolean isTapSelected;
	private TextView textView;
	private ImageView iv_station, iv_delete, iv_Back;
	private CreateItemList mCreateItemList;
	/**
	 * Created once with the activity and not reset in SetList, unlike list, which SetList
	 * replaces.
	 */
	private ArrayList<File> files = new ArrayList<>();

	@Nullable
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recording_delete_list);
		lv_recording = (ListView) findViewById(R.id.mList);
		iv_Back = (ImageView) findViewById(R.id.back);
		lv_recording.setOnItemClickListener(Fragment_Recording.this);

		list = new ArrayList<>();
		list.clear();

		// A failure here is only printed; the list stays empty and no adapter is set.
		try {
			SetList();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		iv_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void SetList() throws MalformedURLException, UnsupportedEncodingException {
		list = new ArrayList<>();

		directory = new File(HomeActivityNew.DOWNLOAD_PATH);
		Log.d("directory", directory.getName());

		// listFiles returns null when the path is not a readable directory, so a missing folder
		// yields an empty list and no adapter.
		File filelist[] = directory.listFiles();
		if (filelist != null) {

			for (File file : filelist) {
				if (file.isFile()) {
					CurrentPlayListBean bean = new CurrentPlayListBean();
					bean.setLink(file.getAbsolutePath());
					bean.setTitle(file.getName());
					bean.setImage("tyr.png");
					// Inserting at index 0 in both lists reverses the listFiles order while
					// keeping the two lists index-aligned; directories are skipped.
					list.add(0, bean);
					files.add(0, file);
				}
			}
		}
		// With no files the adapter is never attached, so the ListView shows nothing.
		if (list != null && !list.isEmpty()) {
			SetListAdapter();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void SetListAdapter() {
		mCreateItemList = new CreateItemList();
		lv_recording.setAdapter(mCreateItemList);
		lv_recording.smoothScrollToPosition(0);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Marks the home screen's play button as playing before PlayerActivity starts.
		HomeActivityNew.iv_playpause.setTag("pause");
		HomeActivityNew.iv_playpause.setSelected(true);

		Intent i = new Intent(this, PlayerActivity.class);
		i.putExtra("position", position);
		i.putExtra("fromWhere", "recording");
		i.putExtra("isPlayAuto", true);
		// The list goes as a Serializable extra under list_data, read back by PlayerActivity
		// together with position and isPlayAuto.
		i.putExtra("list_data", list);
		startActivity(i);
		app.constant.Constant.IMAGE = "yy";
		isTapSelected = true;

	}

	/**
	 * Formats milliseconds as minutes:seconds, with minutes not capped at 60. For example, 125000
	 * ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05", and 3900000 ms gives "65:00". The
	 * -1 returned for an unreadable file truncates to 0 in both parts and shows "00:00".
	 */
	public String ConvertMillisToStringTime(long millis_val) {
		return String.format("%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(millis_val),
				TimeUnit.MILLISECONDS.toSeconds(millis_val) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis_val)));
	}

	private void isAudioPlayService() {
		if (!isMyServiceRunning()) {
			Logger.error("  MusicPlayer Service Start ...");
			startService(new Intent(Fragment_Recording.this, BassService.class));
		}
	}

	/**
	 * Scans every running service (no limit) and matches BassService by its fully qualified class
	 * name as a string, so moving or renaming that class makes this return false.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("app.radioservice.BassService".equals(service.service.getClassName())) {
				Logger.error("  MusicPlayer Service Is running...");
				return true;
			}
		}
		Logger.error("MusicPlayer Service Is not running...");
		return false;
	}

	// Adapter class
	private class CreateItemList extends BaseAdapter {
		private LayoutInflater mInflater;

		public CreateItemList() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.recording_list_row, parent, false);
			} else view = convertView;

			// These fields are overwritten for every row drawn, so they refer only to the views of
			// the most recently bound row.
			textView = (TextView) view.findViewById(R.id.tv_station_name);
			iv_station = (ImageView) view.findViewById(R.id.iv_ProfilePic);

			iv_delete = (ImageView) view.findViewById(R.id.iv_delete);
			// The row position is stored in the delete icon's tag and read back on click; rows are
			// rebound after notifyDataSetChanged, so the tag follows the row's current index.
			iv_delete.setTag(pos);

			iv_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int pos = Integer.parseInt(view.getTag().toString());
					showDialogForDelete(pos);
				}
			});

			textView.setText(list.get(pos).getTitle());

			ImageLoader.getInstance(Fragment_Recording.this)
					.DisplayImage(list.get(pos).getImage(), iv_station);

			// Each bind re-reads the file through CheapSoundFile and stores the milliseconds and
			// their text form in the bean.
			long duration = getDurationOfFile(files.get(pos).getAbsoluteFile().toString());
			list.get(pos).setAudio_duration(duration);
			list.get(pos).setAudio_total_duration(ConvertMillisToStringTime(duration));

			return view;
		}
	}

	private void showDialogForDelete(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.rec_title));
		builder.setMessage(getResources().getString(R.string.rec_message));

		String positiveText = getResources().getString(R.string.rec_yes);
		builder.setPositiveButton(positiveText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The file is found through the bean's link, which SetList set to the
						// absolute path. Removing the same index from list and files keeps later
						// rows aligned before the adapter redraws.
						File file = new File(list.get(pos).getLink());
						if (file.isFile()) {
							file.delete();
						}
						list.remove(pos);
						// keep the file list aligned with the row list
						if (pos < files.size()) {
							files.remove(pos);
						}
						mCreateItemList.notifyDataSetChanged();
					}
				});

		String negativeText = getResources().getString(R.string.rec_no);
		builder.setNegativeButton(negativeText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Duration in ms is frames × samples per frame × 1000 / sample rate, computed as long after
	 * the cast. For example, 1000 frames of 1152 samples at 44100 Hz give 1152000000 / 44100 =
	 * 26122 ms, and 2000 such frames would exceed the int range before the division. A null file
	 * gives -1.
	 */
	private long getDuration(CheapSoundFile csf) {
		long  duration = -1;
		if(csf == null){
			return duration;
		}

		int sampleRate = csf.getSampleRate();
		int samplesPerFrame = csf.getSamplesPerFrame();
		int numFrames = csf.getNumFrames();
		duration = (long) numFrames * samplesPerFrame * 1000/ sampleRate;

		return duration;
	}

	/**
	 * Returns the duration of a sound file in milliseconds, or -1 if it can't be read.
	 */
	private long getDuration(String file) {

		long duration = -1;
		if (file == null || file.length() <= 0) {
			return duration;
		}

		// Any failure while opening or parsing leaves csf null, which getDuration(CheapSoundFile)
		// turns into -1.
		CheapSoundFile csf = null;
		try {
			csf = CheapSoundFile.create(file, null);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return getDuration(csf);
	}

	private long getDurationOfFile(String file) {
		return getDuration(file);
	}
}
