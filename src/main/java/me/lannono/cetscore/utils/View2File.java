package me.lannono.cetscore.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

public class View2File {

    /**
     * Draws the view into a bitmap of its size and writes it as a JPEG file at the path. A failed
     * write is logged.
     */
    public static void saveToFile(Context context, View view, String path) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AppLogger.printStackTrace(e);
        }
    }
}
