/*
 * Tests ScoreQueryService under Robolectric against a LocalServer. Before each test the server is
 * created and a query parameter is saved. Each test then writes a query config into the
 * online-parameter preferences and runs the service until it stops itself. It checks the
 * notification's target intent, the stored result and how many requests reached the server. The
 * server is stopped after every test.
 */
package me.lannono.cetscore;

import static me.lannono.cetscore.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.umeng.analytics.MobclickAgent;

import me.lannono.cetscore.controller.ScoreQueryController;
import me.lannono.cetscore.entities.QueryParam;
import me.lannono.cetscore.entities.QueryResult;
import me.lannono.cetscore.manager.SharedPreferencesMananger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScoreQueryServiceTest {

    /**
     * JUnit builds a new instance for each test, so these fields are recreated every time. The
     * store uses the app's default preferences, and resultIsStoredAndNotified reads the saved
     * result back through it.
     */
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferencesMananger store = new SharedPreferencesMananger(PreferenceManager.getDefaultSharedPreferences(app));
    LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = new LocalServer();
        // Saved before every test so that the service has a query parameter to send.
        store.saveQueryParam(new QueryParam("张三", "123456789012345"));
    }

    @After
    public void stopServer() {
        server.server.stop(0);
    }

    /** Runs the service with the config until it stops, and gives the intent of its notification. */
    Intent run(String config, int tries) throws Exception {
        // Stored under QueryConfig in the preferences file that MobclickAgent.getConfigParams
        // reads. commit() writes it synchronously, so the value is there before the service is
        // created.
        app.getSharedPreferences(MobclickAgent.ONLINE_CONFIG, 0).edit().putString("QueryConfig", config).commit();
        ServiceController<ScoreQueryService> service = Robolectric.buildService(ScoreQueryService.class);
        // Both fields are set on the instance before create(), so the service starts with them.
        // The 200 ms interval keeps the retry test short.
        service.get().maxRetryTime = tries;
        service.get().sleepInterval = 200;
        service.create();
        // waitFor polls this condition until the service has called stopSelf.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // Null when the service posted no notification with id 0, as the retry test expects.
        return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void resultIsStoredAndNotified() throws Exception {
        Intent intent = run(server.config("/score/600"), 3);
        assertEquals(QueryResultDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(600, ((QueryResult) intent.getSerializableExtra("query_result")).data.score);
        assertEquals(600, store.getQueryResult().data.score);
        assertEquals(1, server.requests.size());
    }

    @Test
    public void giveUpNotifiesToQueryByHand() throws Exception {
        // substring(1) drops the opening brace of the generated config, so the giveup flag becomes
        // the first key of the same JSON object. This assumes config returns text beginning with
        // "{".
        Intent intent = run("{\"giveup_auto_query\":true," + server.config("/status/500").substring(1), 3);
        assertEquals(QueryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ScoreQueryController.class.getName(), intent.getStringExtra("controller_name"));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void failureRetriesAfterTheInterval() throws Exception {
        long start = System.currentTimeMillis();
        // Three tries against a 500 status give no notification and three requests. They also take
        // at least 600 ms, three times the 200 ms sleep set in run.
        assertNull(run(server.config("/status/500"), 3));
        assertEquals(3, server.requests.size());
        assertEquals(true, System.currentTimeMillis() - start >= 600);
    }

    @Test
    public void offlineNotifiesNoNetwork() throws Exception {
        // With no active network, a stopped server and a single try, the notification must point
        // at the system settings.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.server.stop(0);
        assertEquals(Settings.ACTION_SETTINGS, run(server.config("/score/600"), 1).getAction());
    }
}
