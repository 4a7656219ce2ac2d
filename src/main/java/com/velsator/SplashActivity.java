/*
 * Shows a splash layout for two seconds, then starts BassService, opens HomeActivityNew and
 * finishes itself.
 */
package com.velsator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.radioservice.BassService;

import com.belnolix.singledemo.R;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The wait runs on a plain Thread so the UI thread stays free; the finally block moves on
        // to the home screen even if the sleep is interrupted.
        Thread th = new Thread() {
            public void run() {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    Intent i = new Intent(getApplicationContext(), HomeActivityNew.class);
                    startService(new Intent(SplashActivity.this, BassService.class));
                    startActivity(i);
                    // Finishing removes the splash from the back stack, so Back from the home
                    // screen does not return here.
                    finish();
                }
            }
        };
        th.start();

    }
    

    @Override
    public void onBackPressed() {
        // back is ignored while the splash screen is shown
    }
}
