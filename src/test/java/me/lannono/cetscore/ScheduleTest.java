/*
 * Covers booking a query for a later time. The main screen shows a countdown and either the book
 * or the cancel action. Booking through QueryActivity saves the param and time and sets an alarm,
 * and cancelling clears both. The alarm's receiver starts ScoreQueryService only when its own
 * intent arrives and a number is saved. Tests share state through the default preferences and the
 * shadowed AlarmManager.
 */
package me.lannono.cetscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import me.lannono.cetscore.controller.ScheduleController;
import me.lannono.cetscore.entities.QueryParam;
import me.lannono.cetscore.manager.ScheduleTimeReceiver;
import me.lannono.cetscore.manager.SharedPreferencesMananger;
import me.lannono.cetscore.utils.CetTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferencesMananger store = new SharedPreferencesMananger(PreferenceManager.getDefaultSharedPreferences(app));
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the looper after setup so work MainActivity posts has run before the views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    void click(Activity activity, String text) {
        Start.byText(activity.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void countdownShowsTimeLeftAndOneOfTheActions() {
        MainActivity main = main();
        // With no stored time the countdown shows this text, the book action is shown and the
        // cancel container is hidden.
        assertEquals("正在为您查询...", ((TextView) main.findViewById(R.id.countdown)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_schedule).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cancel_schedule_container).getVisibility());

        // (24*60 + 61) minutes is 1501, which is one day, one hour and one minute, and 30 seconds
        // more are added.
        store.setScheduleTime(System.currentTimeMillis() + ((24 * 60 + 61) * 60 + 30) * 1000L);
        main = main();
        main.onPause();
        // After a minute of looper time the countdown must show one day, one hour and one minute;
        // the regex accepts any seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(((TextView) main.findViewById(R.id.countdown)).getText().toString().matches("1天1小时1分钟\\d+秒"));
        assertEquals(View.GONE, main.findViewById(R.id.action_schedule).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cancel_schedule_container).getVisibility());
    }

    @Test
    public void scheduleSavesTheParamAndSetsTheAlarm() {
        // The book action starts QueryActivity from the application context, so the intent is read
        // from the application shadow.
        click(main(), app.getString(R.string.action_schedule));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ScheduleController.class.getName(), next.getStringExtra("controller_name"));
        QueryActivity query = Robolectric.buildActivity(QueryActivity.class, next).setup().get();
        TextView button = (TextView) query.findViewById(R.id.sign_in_button);
        // Opened with ScheduleController, the same query form labels its button as the book
        // action.
        assertEquals(app.getString(R.string.action_schedule), button.getText().toString());

        ((EditText) query.findViewById(R.id.name)).setText("张三");
        ((EditText) query.findViewById(R.id.registration_number)).setText("123456789012345");
        button.performClick();
        assertEquals("123456789012345", store.getQueryParam().registrationNumber);
        // Compared in whole seconds, since the stored time and CetTime.getTime() here are read at
        // different moments.
        assertEquals(CetTime.getTime() / 1000, store.getScheduleTime() / 1000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(store.getScheduleTime(), alarm.triggerAtTime);
        // The alarm's PendingIntent is unwrapped to check it is a broadcast to
        // ScheduleTimeReceiver.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ScheduleTimeReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您已预约"));
        // After booking, the query screen finishes itself.
        assertTrue(query.isFinishing());
    }

    @Test
    public void cancelClearsTheTimeAndRemovesTheAlarm() {
        long time = System.currentTimeMillis() + 3600000;
        store.setScheduleTime(time);
        // Sets a real alarm so the test can see cancel remove it.
        ScheduleTimeReceiver.schedule(app, time);
        MainActivity main = main();
        click(main, "取消预约");
        // Zero means no booking; the book action is shown again.
        assertEquals(0, store.getScheduleTime());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_schedule).getVisibility());
    }

    @Test
    public void alarmStartsTheServiceOnlyWithASavedNumber() throws Exception {
        ScheduleTimeReceiver.schedule(app, System.currentTimeMillis());
        // The receiver's own alarm fires, but no param is saved yet, so no service starts.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        store.saveQueryParam(new QueryParam("张三", "123456789012345"));
        // A broadcast with another action is ignored even with a number saved.
        app.sendBroadcast(new Intent("other").setClass(app, ScheduleTimeReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Only the alarm's own intent with a saved number starts ScoreQueryService.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScoreQueryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
