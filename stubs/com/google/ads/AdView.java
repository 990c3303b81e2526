// Stand-in for the AdMob SDK's AdView (com.google.ads), which no registry here serves:
// a view for the layout that asks for no ad and shows nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requests and shows no ad, unlike the AdMob AdView.
     */
    public void loadAd(AdRequest request) {
    }
}
