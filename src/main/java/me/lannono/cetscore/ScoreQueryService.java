/*
 * Polls in the background for a score until one arrives or the attempts run out, then posts a
 * notification and stops itself. onCreate starts one worker thread. Each pass rebuilds the query
 * config from the saved QueryParam and runs executeRequest. On success it saves the result and
 * notifies; on give-up it notifies; otherwise it sleeps so that passes start at least
 * sleepInterval apart. executeRequest stores its outcome in the shared result field, which the
 * same thread reads right after. All three notifications go through sendNotification.
 */
package me.lannono.cetscore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.provider.Settings;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

import me.lannono.cetscore.controller.ScoreQueryController;
import me.lannono.cetscore.entities.QueryConfig;
import me.lannono.cetscore.entities.QueryParam;
import me.lannono.cetscore.entities.QueryResult;
import me.lannono.cetscore.manager.SharedPreferencesMananger;
import me.lannono.cetscore.query.QueryConfigManager;
import me.lannono.cetscore.query.ScoreQuery;
import me.lannono.cetscore.utils.AppLogger;
import me.lannono.cetscore.utils.BeemConnectivity;

import roboguice.service.RoboService;

public class ScoreQueryService extends RoboService {

	@Inject
	ScoreQuery scoreQuery;

	@Inject
	Context context;

	@Inject
	QueryConfigManager configManager;

	@Inject
	SharedPreferencesMananger spMananger;

	@Inject
	NotificationManager notificationManager;

	/**
	 * Holds the latest attempt; written by executeRequest and read on the worker thread just after
	 * it returns.
	 */
	QueryResult result = null;

	/**
	 * Caps the loop at 120 passes; at 30 s apiece, polling stops after roughly 60 minutes if no
	 * success or give-up comes first.
	 */
	int maxRetryTime = 120;

	/**
	 * Minimum spacing between pass starts, in milliseconds.
	 */
	long sleepInterval = 30000;

	@Override
	public void onCreate() {
		super.onCreate();
		AppLogger.d("ScoreQueryService", "onCreate() executed");
		// Started only here; onStartCommand starts nothing, so repeated start requests to a
		// running service add no threads.
		new ScoreQUeryThread().start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLogger.d("ScoreQueryService", "onStartCommand() executed");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLogger.d("ScoreQueryService", "onDestroy() executed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class ScoreQUeryThread extends Thread {
		@Override
		public void run() {
			int retryTimes = 0;
			// The post-increment tests the old value, so passes run with retryTimes 0 through 119,
			// 120 passes in all.
			while (retryTimes++ < maxRetryTime) {
				long startTime = System.currentTimeMillis();

				QueryConfig queryConfig = configManager
						.combineWithQueryParam(spMananger.getQueryParam());
				RequestAction action = executeRequest(queryConfig);
				if (action == RequestAction.SUCCESS) {
					spMananger.saveQueryResult(result);
					// 发送通知
					sendSuccessNotification(result);
					break;
				} else if (action == RequestAction.GIVEUP
						|| queryConfig.giveup_auto_query
						|| queryConfig.disable) {
					sendGiveupNotification();
					break;
				} else { // 失败重试
					long endTime = System.currentTimeMillis();
					// Sleeps only for the rest of the interval: a pass that takes 12,000 ms sleeps
					// 18,000 ms, and one over 30,000 ms does not sleep. An interrupt is logged and
					// the loop goes on.
					if(endTime - startTime < sleepInterval){
						try {
							sleep(sleepInterval - (endTime - startTime));
						} catch (InterruptedException e) {
							AppLogger.printStackTrace(e);
						}
					}
				}
			}

			// 结束服务
			stopSelf();
		}
	}

	enum RequestAction {
		SUCCESS, RETRY, GIVEUP
	}

	/**
	 * Returns GIVEUP when no QueryParam is saved. Otherwise it runs one query and returns SUCCESS
	 * or RETRY. On a network failure it warns only if the device really is offline; on any other
	 * failure it refreshes the online config first, so the next pass can pick up new flags.
	 */
	RequestAction executeRequest(QueryConfig config) {
		QueryParam param = spMananger.getQueryParam();
		RequestAction action = RequestAction.GIVEUP;
		if (param != null) {
			result = scoreQuery.query(config);
			if (result.success) {
				action = RequestAction.SUCCESS;
			} else {
				if (result.failureReason == QueryResult.FailureReason.Network) {
					if (!BeemConnectivity.isConnected(this))
						sendNoNetworkNotification();
				} else {
					MobclickAgent.updateOnlineConfig(context);
				}
				action = RequestAction.RETRY;
			}
		}

		return action;
	}

	private void sendSuccessNotification(QueryResult queryResult) {

		Intent i = new Intent(context, QueryResultDetailActivity.class);

		i.putExtra("query_result", queryResult);

		// Request codes 1000, 1001 and 1002 keep the three PendingIntents apart, and FLAG_ONE_SHOT
		// lets each be fired once.
		PendingIntent pIntent = PendingIntent.getActivity(context, 1000, i,
				PendingIntent.FLAG_ONE_SHOT);

		String shortString = "四级成绩已经新鲜出炉，点击打开四级成绩结果";
		Notification notif = new Notification(R.drawable.ic_launcher,
				shortString, System.currentTimeMillis());
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		String title = "四六级过了吗";
		String detail = "四六级成绩已经新鲜出炉，点击打开四级成绩结果";
		notif.setLatestEventInfo(context, title, detail, pIntent);
		sendNotification(notif);
	}

	private void sendNoNetworkNotification() {
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		PendingIntent pIntent = PendingIntent.getActivity(context, 1001,
				intent, PendingIntent.FLAG_ONE_SHOT);
		String shortString = "无法连接到Internet，请打开网络连接";

		Notification notif = new Notification(R.drawable.ic_launcher,
				shortString, System.currentTimeMillis());
		notif.flags |= Notification.FLAG_AUTO_CANCEL;

		String title = "提示";
		notif.setLatestEventInfo(context, title, shortString, pIntent);
		sendNotification(notif);
	}

	private void sendGiveupNotification() {
		Intent intent = new Intent(this, QueryActivity.class);
		// Opens the manual query screen with the same controller that SplashActivity uses as its
		// fallback.
		intent.putExtra("controller_name", ScoreQueryController.class.getName());

		PendingIntent pIntent = PendingIntent.getActivity(context, 1002,
				intent, PendingIntent.FLAG_ONE_SHOT);
		String detail = "抱歉，无法成功获取四六级成绩，请手动查询";
		Notification notif = new Notification(R.drawable.ic_launcher, detail,
				System.currentTimeMillis());
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		String title = "提示";

		notif.setLatestEventInfo(context, title, detail, pIntent);
		sendNotification(notif);
	}

	/**
	 * Every notification uses id 0, so a new one replaces the last. Defaults are cleared and the
	 * custom lights are shown: opaque blue, 1 s on and 1 s off.
	 */
	public void sendNotification(Notification notif) {
		notif.defaults = 0;
		notif.ledARGB = Color.BLUE;
		notif.ledOnMS = 1000;
		notif.ledOffMS = 1000;
		notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		notificationManager.notify(0, notif);
	}
}
