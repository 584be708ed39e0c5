/*
 * Stand-in for the Umeng SDK's resource look-up (com.umeng.common.Res): finds the app's own
 * resources by name, so that the feedback classes get the ids of their packaged resources.
 */
package com.umeng.common;

import android.content.Context;

public class Res {

    private final Context context;

    private Res(Context context) {
        this.context = context;
    }

    public static Res getInstance(Context context) {
        return new Res(context.getApplicationContext());
    }

    /** @return the id of the drawable of that name, 0 when there is none */
    public int c(String name) {
        return id(name, "drawable");
    }

    /** @return the id of the layout of that name, 0 when there is none */
    public int d(String name) {
        return id(name, "layout");
    }

    /** @return the id of the string of that name, 0 when there is none */
    public int f(String name) {
        return id(name, "string");
    }

    private int id(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
