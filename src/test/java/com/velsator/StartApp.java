package com.velsator;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import app.constant.Constant;
import app.radioservice.BassService;

import com.belnolix.singledemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, doing the device's part: it launches the splash screen, runs the
 * service and the home screen that it starts, and lets the station play for a while (-Dseconds,
 * 20 by default), printing each text that the home screen's title line shows. -Dstation gives
 * the station's address. Its name keeps it out of the test run:
 * mvn test -Dtest=StartApp -Dstation=http://127.0.0.1:8000/stream
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Constant.STATION_URL = System.getProperty("station", Constant.STATION_URL);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Thread.sleep(2500); // the splash screen's own wait
        shadowOf(Looper.getMainLooper()).idle();

        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BassService.class, service).create().startCommand(0, 1);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TextView title = (TextView) home.findViewById(R.id.tv_title);
        System.out.println("[title] " + title.getText());
        title.addTextChangedListener(new TextWatcher() {
            private String shown = title.getText().toString();

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!shown.equals(s.toString())) {
                    shown = s.toString();
                    System.out.println("[title] " + shown);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        long end = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
