// Stand-in for the Umeng share SDK's share content holder.
package com.umeng.socialize;

import com.umeng.socialize.media.UMWeb;

public class ShareContent {
    public UMWeb mMedia;
}
