/*
 * Shows the show_apps layout under a header titled for unlocked apps. Both the header back button
 * and the hardware back key finish the screen with the same fade-in and up2bottom transition.
 * Resume and pause are reported to the Umeng MobclickAgent.
 */
package com.brinoren.linkcn.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinoren.linkcn.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 已解锁APP界面
 */
public class MyAppsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_apps);

        ((TextView)findViewById(R.id.common_header_title)).setText("已解锁APP");
        LinearLayout linearLayout   = findViewById(R.id.common_header_back);
        // Closes with the slide-down transition instead of the default one.
        linearLayout. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAppsActivity.this.finish();
                overridePendingTransition(android.R.anim.fade_in,R.anim.up2bottom);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes with the same transition as the header button, then still passes the key on to
        // the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(android.R.anim.fade_in,R.anim.up2bottom);
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause below, so the analytics session covers only the time the screen is
        // in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
