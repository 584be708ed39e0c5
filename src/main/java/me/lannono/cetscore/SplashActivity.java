/*
 * Splash screen that records analytics events and then chooses the next screen when
 * startNextActivity runs. A saved successful result leads to QuerySuccessActivity. Before the
 * moment given by CetTime.getTime() the user goes to MainActivity. Otherwise QueryActivity opens
 * driven by ScoreQueryController.
 */
package me.lannono.cetscore;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.umeng.analytics.MobclickAgent;

import me.lannono.cetscore.controller.ScoreQueryController;
import me.lannono.cetscore.entities.QueryResult;
import me.lannono.cetscore.infrastructure.framework.RoboSplashActivity;
import me.lannono.cetscore.manager.SharedPreferencesMananger;
import me.lannono.cetscore.utils.CetTime;

public class SplashActivity extends RoboSplashActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.onEvent(this, "enter_splash");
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

	@Override
	protected void startNextActivity() {

		// Runs the choice and startActivity on the UI thread, whatever thread calls
		// startNextActivity.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Builds its own manager over the default preferences and reads the same saved
				// result that ScoreQueryService writes.
				SharedPreferencesMananger spMananger = new SharedPreferencesMananger(
						PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext()));
				QueryResult result = spMananger.getQueryResult();
				if (result != null && result.success) {
					startActivity(new Intent(SplashActivity.this,
							QuerySuccessActivity.class));
				} else  if (System.currentTimeMillis() <= CetTime.getTime()) {
					startActivity(new Intent(SplashActivity.this,
							MainActivity.class));
				} else {
					startQueryActivity(ScoreQueryController.class.getName());
				}
			}
		});

	}

	void startQueryActivity(String controllerName) {
		Intent intent = new Intent(this, QueryActivity.class);
		intent.putExtra("controller_name", controllerName);
		startActivity(intent);
	}
}
