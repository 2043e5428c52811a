/*
 * Shows and hides the activity's splash_view image; hide uses INVISIBLE, so the view keeps its
 * space in the layout.
 */
package com.belmetix.app.Interfaces;

import android.view.View;
import android.widget.ImageView;

import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.R;

public class SplashScreen{
    private ImageView splashView;

    public SplashScreen(MainActivity activity){
        splashView = activity.findViewById(R.id.splash_view);
    }

    public void show() {
        splashView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        splashView.setVisibility(View.INVISIBLE);
    }
}
