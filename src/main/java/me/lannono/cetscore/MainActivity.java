/*
 * Home screen that counts down to the stored schedule time, or to CetTime when nothing is
 * scheduled. Its buttons open QueryActivity with a controller class name, ScheduleController for
 * scheduling and ScoreQueryController for an immediate query. onResume refreshes the schedule
 * buttons and starts a fresh timer, and onPause cancels it. Cancelling a schedule clears the
 * stored flag and calls ScheduleTimeReceiver.cancel before the buttons are refreshed.
 */
package me.lannono.cetscore;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

import me.lannono.cetscore.controller.ScheduleController;
import me.lannono.cetscore.controller.ScoreQueryController;
import me.lannono.cetscore.manager.ScheduleTimeReceiver;
import me.lannono.cetscore.manager.SharedPreferencesMananger;
import me.lannono.cetscore.utils.CetTime;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_main)
public class MainActivity extends RoboActivity {

    @InjectView(R.id.action_schedule) Button actionSchedule;
    @InjectView(R.id.countdown) TextView countdownTextView;
    @InjectView(R.id.cancel_schedule_container) View cancelScheduleContainer;
    @Inject
    SharedPreferencesMananger spMananger;

    MyCount timerCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "enter_main_activity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // onResume starts a new timer, so this one stops while the screen is away.
        if(timerCount != null)
            timerCount.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        setActionStatus();
        // Cancels any earlier timer before replacing it, so two timers never write to the same
        // text view.
        if(timerCount != null)
            timerCount.cancel();
        long time;
        if(spMananger.isScheduled()){
            time = spMananger.getScheduleTime();
        } else {
            time = CetTime.getTime();
        }

        // The remaining time can be zero or negative once the target has passed. CountDownTimer
        // then finishes at once and shows the querying text.
        timerCount =new MyCount(time - System.currentTimeMillis(), 1000);
        timerCount.start();
    }

    public void handleScheduleAction(View v){
        startQueryActivity(ScheduleController.class.getName());

    }

    /**
     * Clears the schedule only if one exists. The buttons are refreshed either way.
     */
    public void handleCancelScheduleAction(View v){
        if(spMananger.isScheduled()){
            spMananger.cancelSchedule();
            ScheduleTimeReceiver.cancel(this);
        }
        setActionStatus();
    }

    /**
     * Exactly one of the schedule button and the cancel container is visible, chosen by the stored
     * schedule flag.
     */
    private void setActionStatus(){
        boolean isSchedule = spMananger.isScheduled();
        cancelScheduleContainer.setVisibility(isSchedule?View.VISIBLE:View.GONE);
        actionSchedule.setVisibility(isSchedule?View.GONE:View.VISIBLE);
    }

    public void handleQueryTestAction(View v){
        startQueryActivity(ScoreQueryController.class.getName());
    }

    void startQueryActivity(String controllerName){
        Intent intent = new Intent(this,QueryActivity.class);
        intent.putExtra("controller_name",controllerName);
        startActivity(intent);
    }

    public class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            countdownTextView.setText("正在为您查询...");
        }

        @Override
        public void onTick(long millisUntilFinished){
            countdownTextView.setText(getCountDownText(millisUntilFinished));
        }

        /**
         * Splits milliseconds into whole days, hours mod 24, minutes mod 60 and seconds mod 60,
         * and shows days only when there is at least one. Example: 90061000 gives 1天1小时1分钟1秒, and
         * 3599000 gives 0小时59分钟59秒.
         */
        String getCountDownText(long delta){
            long minute = 1000 * 60;
            long hour = minute * 60;
            long day = hour * 24;

            long days = delta / day;
            long hours = delta/ hour % 24;
            long minutes = delta/ minute % 60;
            long second = delta/1000 % 60;

            StringBuilder builder = new StringBuilder();
            if(days > 0)
                builder.append(days).append("天");
            builder.append(hours).append("小时").append(minutes).append("分钟").append(second).append("秒");

            return builder.toString();
        }

    }
}
