/*
 * Stand-in for the Google Mobile Ads SDK's AdView: an ad service is not rebuilt here. It is a
 * plain view that the layout inflates; loading an ad shows a grey banner and nothing else.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.LTGRAY);
    }
}
