/*
 * Lets the user pick between rule-based and global proxy mode. Tapping either row shows its check
 * image, hides the other one and stores "rule" or "global" in Config. On start, the image matching
 * the stored mode is shown. The back header closes the screen with the up2bottom exit animation.
 */
package com.brinoren.linkcn;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProxyStatusActivity extends AppCompatActivity {
    RelativeLayout relRule, relGlobal;
    ImageView ivRule, ivGlobal;
    TextView tvHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proxy_status);
        TextView tvHeaderTitle = findViewById(R.id.common_header_title);
        tvHeaderTitle.setText("请选择连接模式");
        LinearLayout llBackBtn = findViewById(R.id.common_header_back);
        llBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // overridePendingTransition must follow finish to replace the default exit
                // animation.
                overridePendingTransition(android.R.anim.fade_in, R.anim.up2bottom);

            }
        });
        ivRule = findViewById(R.id.ivProxyStatusRuleSelected);
        relRule = findViewById(R.id.relProxyStatusRule);
        relRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivRule.setVisibility(View.VISIBLE);
                // ivGlobal is assigned a few lines below, but before any click can arrive, so this
                // listener always sees it set.
                ivGlobal.setVisibility(View.GONE);
                Config.getInstance().setProxyStatus("rule");
            }
        });
        ivGlobal = findViewById(R.id.ivProxyStatusGlobalSelected);
        relGlobal = findViewById(R.id.relProxyStatusGlobal);
        relGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivRule.setVisibility(View.GONE);
                ivGlobal.setVisibility(View.VISIBLE);
                Config.getInstance().setProxyStatus("global");
            }
        });
        // Any stored value other than global, including an unexpected one, marks rule mode.
        if (Config.getInstance().getProxyStatus().equals("global")) {
            ivGlobal.setVisibility(View.VISIBLE);
        } else {
            ivRule.setVisibility(View.VISIBLE);
        }
        tvHint=findViewById(R.id.tvProxyStatusHint);
        tvHint.setText("\n智能模式：推荐使用，速度更快，仅针对国内应用\n\n全局模式：优酷等APP解锁无效时可以尝试全局，但无法使用Facebook等");

    }
}
