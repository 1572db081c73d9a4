package com.sylarex.mimbar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launch screen that forwards to MainActivity once SPLASH_DURATION_MS has passed.
 */
public class SplashActivity extends AppCompatActivity {

    private static final int SPLASH_DURATION_MS = 1200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. Inflate the splash layout
        setContentView(R.layout.activity_splash);
        ImageView ivLogo = findViewById(R.id.iv_splash_logo);
        TextView tvTitle = findViewById(R.id.tv_splash_title);
        TextView tvTagline = findViewById(R.id.tv_splash_tagline);

        // Fade-in animation for a smooth entrance
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // The three views share one animation instance, so they fade in together over 700 ms.
        fadeIn.setDuration(700);
        fadeIn.setFillAfter(true);

        // These checks let the code run even if the layout lacks one of these ids.
        if (ivLogo != null) ivLogo.startAnimation(fadeIn);
        if (tvTitle != null) tvTitle.startAnimation(fadeIn);
        if (tvTagline != null) tvTagline.startAnimation(fadeIn);

        // 2. Navigate to MainActivity after SPLASH_DURATION_MS with no transition
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(0, 0); // No flicker between activities!
            finish(); // Close Splash so it doesn't stay in back-stack
        }, SPLASH_DURATION_MS);
    }
}
