/*
 * Looks up integer ids for two fixed resource names through the Res instance for the given
 * context.
 */
package com.umeng.fb.b;

import android.content.Context;

import com.umeng.common.Res;

public class b {
    public static int a(Context context) {
        return Res.getInstance(context).c("umeng_fb_reply_right_bg");
    }

    public static int b(Context context) {
        return Res.getInstance(context).c("umeng_fb_reply_left_bg");
    }
}
