/*
 * Sets up a full-screen page under a header. The header shows the intent's "title" text, the
 * WebView loads the "url" extra with JavaScript turned on, and the header's back view closes the
 * screen.
 */
package com.brinoren.linkcn.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinoren.linkcn.R;

/**
 * Shows the "url" extra in a WebView under the "title" extra.
 */
public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        ((TextView) findViewById(R.id.common_header_title)).setText(getIntent().getStringExtra("title"));
        // Back finishes the activity at once. It does not step back through pages the WebView has
        // visited.
        findViewById(R.id.common_header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView wv = findViewById(R.id.webview_wv);
        // JavaScript is turned on before the load so that the loaded page can run its scripts.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(getIntent().getStringExtra("url"));
    }
}
