/*
 * Resolves one fixed resource name to an integer id through Res.
 */
package com.umeng.fb.b;

import android.content.Context;

import com.umeng.common.Res;

public class e
{
    public static int a(Context ctx)
    {
        return Res.getInstance(ctx).f("umeng_fb_contact_update_at");
    }
}
