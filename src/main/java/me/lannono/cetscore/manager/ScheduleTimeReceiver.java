/*
 * Uses AlarmManager to fire a broadcast at the scheduled time; when the broadcast arrives, the
 * receiver starts ScoreQueryService if a query parameter is stored. schedule cancels any earlier
 * alarm with the same request code before setting the new one, so only one check is pending, and
 * cancel removes it. Both build the same intent, with this receiver, action_schedule_time and
 * request code 100001, so the PendingIntents match.
 */
package me.lannono.cetscore.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.lannono.cetscore.ScoreQueryService;
import me.lannono.cetscore.utils.AppLogger;

import roboguice.receiver.RoboBroadcastReceiver;

public class ScheduleTimeReceiver extends RoboBroadcastReceiver {

    @Inject SharedPreferencesMananger spMananger;

    static int notifiCode = 0;
    /**
     * Shared by schedule and cancel; the same code is needed for the PendingIntent to match.
     */
    static int requestCode = 100001;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        AppLogger.d("AlarmReceiver onReceive: " + intent.getAction());

        // Without stored parameters the service is not started; getQueryParam returns null when
        // the registration number is empty.
        if (intent.getAction().equals("action_schedule_time")
                && spMananger.getQueryParam() != null) {
            AppLogger.d("start service");
            Intent service = new Intent(context, ScoreQueryService.class);
            context.startService(service);
        }
    }

    public static void schedule(Context context, long scheduleTime) {
        schedule(context, requestCode, "action_schedule_time", scheduleTime);
    }

    public static void cancel(Context context) {
        cancel(context, requestCode);
    }

    /**
     * 设置定时服务
     */
    private static void schedule(Context context, int request, String action, long time) {
        // Removes an earlier alarm so rescheduling replaces it instead of adding a second one.
        cancel(context, request);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, ScheduleTimeReceiver.class);
        i.setAction(action);
        PendingIntent pi = PendingIntent.getBroadcast(context, request, i, 0);

        // Formatted only for the log and the toast; the alarm itself uses the raw millisecond
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒", Locale.CHINA);
        String scheduleTimeStr = sdf.format(new Date(time));
        String nowString = sdf.format(Calendar.getInstance().getTime());
        AppLogger.d("ScheduleTimeReceiver",
                "AlarmReceiver schedule at: " + scheduleTimeStr +", now: " + nowString);

        Toast.makeText(context, "您已预约" + scheduleTimeStr + "为您查询四六级成绩",
                Toast.LENGTH_SHORT).show();

        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when it fires.
        am.set(AlarmManager.RTC_WAKEUP, time, pi);
    }

    /**
     * 取消定时服务
     */
    private static void cancel(Context context, int request) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScheduleTimeReceiver.class);
        intent.setAction("action_schedule_time");
        PendingIntent pi = PendingIntent.getBroadcast(context, request, intent, 0);
        am.cancel(pi);
    }

}
