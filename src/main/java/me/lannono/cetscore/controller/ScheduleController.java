/*
 * Books a later score check instead of querying now: it stores the name and registration number
 * from the view, takes the time from CetTime, records it, sets the alarm and closes the activity.
 */
package me.lannono.cetscore.controller;

import android.app.Activity;
import android.content.Context;

import com.google.inject.Inject;

import me.lannono.cetscore.R;
import me.lannono.cetscore.entities.QueryParam;
import me.lannono.cetscore.manager.ScheduleTimeReceiver;
import me.lannono.cetscore.manager.SharedPreferencesMananger;
import me.lannono.cetscore.utils.CetTime;
import me.lannono.cetscore.view.interfaces.IScoreQueryView;

import roboguice.inject.InjectResource;

public class ScheduleController extends IScoreQuery {

    @InjectResource(R.string.action_schedule) String text;
    @Inject SharedPreferencesMananger sharedPreferencesManager;
    @Inject Activity activity;

    public ScheduleController(IScoreQueryView queryView, Context context) {
        super(queryView, context);
    }

    @Override
    public void attemptQuery() {
        String name = scoreQueryView.getName();
        String registrationNumber = scoreQueryView.getRegistrationNumber();
        QueryParam queryParam = new QueryParam(name, registrationNumber);
        // Saved so the receiver acts when the alarm fires, since it starts the service only when a
        // stored parameter exists.
        sharedPreferencesManager.saveQueryParam(queryParam);

        long scheduleTime = CetTime.getTime();
        // Stored before the alarm is set so isScheduled can compare it with the current time.
        sharedPreferencesManager.setScheduleTime(scheduleTime);
        ScheduleTimeReceiver.schedule(activity, scheduleTime);

        activity.finish();
    }

    @Override
    public String getActionText() {
        return text;
    }
}
