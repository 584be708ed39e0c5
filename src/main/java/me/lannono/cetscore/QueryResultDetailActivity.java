/*
 * Shows the score from the QueryResult extra on a background chosen by score band. It sizes the
 * result panel from the screen width and lets the user share an image of that panel with a line
 * for the band. A missing data object or a score of 0 shows a toast and closes the screen. Low
 * scores in a category containing 四 also open a dialog that can open a market details link. The
 * static helpers at the end find the API level and display width on both old and new platforms.
 */
package me.lannono.cetscore;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

import me.lannono.cetscore.entities.QueryResult;
import me.lannono.cetscore.utils.AppLogger;
import me.lannono.cetscore.utils.View2File;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class QueryResultDetailActivity extends RoboActivity {

    @InjectExtra("query_result")
    QueryResult queryResult;

    @InjectView(R.id.result_container)
    View resultContainer;
    @InjectView(R.id.score)
    TextView scoreTextView;
    @InjectView(R.id.cet_title)TextView cetTitleTextView;

    /**
     * Set in onCreate from the score band. It stays empty when onCreate closes the screen early.
     */
    String shareText = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_result);

        MobclickAgent.onEvent(this, "enter_query_result_detail");

        // A score of exactly 0 counts the same as missing data and ends in the toast branch below.
        if(queryResult.data != null && queryResult.data.score !=0){
            int w = getWidth(getWindow().getWindowManager().getDefaultDisplay());
            ViewGroup.LayoutParams lp = resultContainer.getLayoutParams();
            // The panel height is the width times 1000/600, a 5:3 height-to-width ratio, with
            // integer truncation. Example: 720 px wide gives 1200 px high.
            lp.height =(w * 1000 / 600);
            resultContainer.setLayoutParams(lp);

            int score = queryResult.data.score;

            MobclickAgent.onEvent(this, "event_score", String.valueOf(score));

            int bgId;

            // Bands are 424 and below failure, 425 to 449 low, 450 to 549 high, and 550 and above
            // perfect.
            if(score <= 424){
                MobclickAgent.onEvent(this, "action_show_ad");

                bgId = R.drawable.result_failure;
                shareText = "这不合理啊%>_<%。";

                // The dialog appears only for a failing score whose category text contains 四. A
                // null or empty category skips it.
                if(!TextUtils.isEmpty(queryResult.category) && queryResult.category.contains("四")){
                   showConfirmDialog();
                }

            }else if(score < 450){
                bgId = R.drawable.result_low;
                shareText = "不多不少，刚刚好。";
            } else if(score < 550){
                bgId = R.drawable.result_high;
                shareText = "还不错。";
            }
            else {
                bgId = R.drawable.result_perfect;
                shareText = "低调，低调。";
            }
            resultContainer.setBackgroundResource(bgId);

            scoreTextView.setText(String.valueOf(queryResult.data.score));
            // The title is replaced only when both exam time and category are present. It reads as
            // time, then category, then 考试成绩.
            if(!TextUtils.isEmpty(queryResult.category) && !TextUtils.isEmpty(queryResult.cetTime)){
                StringBuilder builder = new StringBuilder();
                builder.append(queryResult.cetTime).append(queryResult.category).append("考试成绩");
                cetTitleTextView.setText(builder.toString());
            }

        }else {
            Toast.makeText(this,"抱歉，结果无法显示",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void showConfirmDialog(){
        new AlertDialog.Builder(this).setTitle("Don't let it get you down!").setMessage("别灰心，下回再考，从现在开始练习吧。")
                .setPositiveButton("去看看", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MobclickAgent.onEvent(QueryResultDetailActivity.this, "action_open_ad");
                        openAppSearchIntent();
                    }
                }).setNegativeButton("别烦我", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            }
        }).show();
    }

    private void openAppSearchIntent(){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=com.example.practice"));
        startActivity(i);
    }


    public void shareAction(View v) {
        MobclickAgent.onEvent(this, "action_share");
        // The path is prepared first, which also deletes earlier files. The panel is then passed
        // to View2File.saveToFile for that path, and only then is the file URI handed to the share
        // chooser.
        String filepath = getShareImageFilename();
        View2File.saveToFile(this, resultContainer, filepath);
        Uri imageUri = Uri.fromFile(new File(filepath));
        StringBuilder shareLine = new StringBuilder().append(shareText).append("PoweredBy 成绩查询(cetscore.example)。");
        shareImage(this, shareLine.toString(), imageUri);
    }


    /**
     * Uses a cet folder under external storage. If the folder exists, every plain file in it is
     * deleted first, so only the newest share image remains. The name is the current millis
     * followed by share.jpg, for example 12345share.jpg.
     */
    public String getShareImageFilename(){
        String shareTarget = Environment.getExternalStorageDirectory()+"/cet/";

        File f = new File(shareTarget);
        if(!f.exists())
            f.mkdirs();
        else {
            File[] files = f.listFiles();
            // listFiles returns null when the folder cannot be listed, and the empty array keeps
            // the loop from throwing.
            for(File file:files == null ? new File[0] : files){
                if(file.isFile())
                    file.delete();
            }
        }
        StringBuilder builder = new StringBuilder(shareTarget).append(System.currentTimeMillis()).append("share.jpg");
        AppLogger.i(builder.toString());
        return builder.toString();
    }

    public void shareImage(Context context, String subject, Uri imageUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The same line goes in both the subject and the text extras, so targets that read either
        // one get it.
        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);

        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        context.startActivity(Intent.createChooser(shareIntent, "选择分享方式"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }



    /*************************** compatible  ************************************/
    private static int currentApi = 0;


    /**
     * Caches the level in currentApi after the first success. An SDK string of "3" is handled
     * directly. Otherwise SDK_INT is read by reflection, and if that fails the method returns 0
     * and tries again on the next call.
     */
    public static int getApiLevel() {
        if (currentApi > 0) {
            return currentApi;
        }
        if (android.os.Build.VERSION.SDK.equalsIgnoreCase("3")) {
            currentApi = 3;
        } else {
            try {
                currentApi = android.os.Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
            } catch (Exception e) {
                return currentApi;
            }
        }
        return currentApi;
    }

    public static boolean isCompatible(int api) {
        return getApiLevel() >= api;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public  static  int getWidth(Display display){
        int width = 0;
        // From API 13 the size comes from Display.getSize. Older levels use the deprecated
        // getWidth.
        if(isCompatible(Build.VERSION_CODES.HONEYCOMB_MR2)){
            Point size  =  new Point();
            display.getSize(size);
            width  =  size.x;
        }
        else
        {
           width  =  display.getWidth();
        }

        return width;
    }
}
