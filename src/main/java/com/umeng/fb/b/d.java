/*
 * Resolves four fixed resource names to integer ids through the Res instance of the given context.
 * Each method does one lookup and keeps no state.
 */
package com.umeng.fb.b;

import android.content.Context;

import com.umeng.common.Res;

public class d
{
    public static int a(Context ctx)
    {
        return Res.getInstance(ctx).d("umeng_fb_activity_contact");
    }

    public static int b(Context ctx)
    {
        return Res.getInstance(ctx).d("umeng_fb_activity_conversation");
    }

    public static int c(Context ctx)
    {
        return Res.getInstance(ctx).d("umeng_fb_list_item");
    }

    public static int e(Context ctx)
    {
        return Res.getInstance(ctx).d("umeng_fb_list_header");
    }
}
