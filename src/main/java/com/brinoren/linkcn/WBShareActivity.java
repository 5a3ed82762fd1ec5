/*
 * Subclasses Umeng's WBShareCallBackActivity unchanged, giving the share callback an activity in
 * this package.
 */
package com.brinoren.linkcn;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
