/*
 * Drives QueryActivity's forms against LocalServer, covering the happy path, each failure toast,
 * local validation, a disabled config, captcha fields and the SMS form. Each test writes the query
 * config into the online-config preferences before building the activity, then fills in the fields
 * and clicks the button. Results are read from started intents, toasts and the server's request
 * log.
 */
package me.lannono.cetscore;

import static me.lannono.cetscore.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import me.lannono.cetscore.controller.ScoreQueryController;
import me.lannono.cetscore.entities.QueryParam;
import me.lannono.cetscore.entities.QueryResult;
import me.lannono.cetscore.manager.SharedPreferencesMananger;
import me.lannono.cetscore.manager.UMConfigParamManager;
import me.lannono.cetscore.query.QueryConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class QueryTest {

    static final String NUMBER = "123456789012345";
    static final String FIELDS = "{\"type\":\"text\",\"name\":\"xm\",\"text\":\"姓名\"},{\"type\":\"text\",\"name\":\"zkzh\",\"text\":\"准考证号\"}";

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same default preferences the app uses, so tests can seed or check the
     * stored param and result.
     */
    SharedPreferencesMananger store = new SharedPreferencesMananger(PreferenceManager.getDefaultSharedPreferences(app));
    LocalServer server;
    QueryActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stopServer() {
        server.server.stop(0);
    }

    void param(String key, String value) {
        // Writes into the preferences file named by MobclickAgent.ONLINE_CONFIG; the last test
        // shows the app's config managers reading their values from there.
        app.getSharedPreferences(MobclickAgent.ONLINE_CONFIG, 0).edit().putString(key, value).commit();
    }

    EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    void open(String config) {
        // Stored before the activity is built, so the forms created during setup already see this
        // config.
        param("QueryConfig", config);
        Intent intent = new Intent(app, QueryActivity.class).putExtra("controller_name", ScoreQueryController.class.getName());
        activity = Robolectric.buildActivity(QueryActivity.class, intent).setup().get();
    }

    void submit(String name, String number) {
        field(R.id.name).setText(name);
        field(R.id.registration_number).setText(number);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void queryRunsReceiptsInOrderAndOpensTheStoredResult() throws Exception {
        // Two receipts run in order: a GET to /cookie that sets sid=42, then a POST to /gzip/520
        // with the name and number fields.
        open("{\"receipts\":[{\"url\":\"" + server.url("/cookie") + "\"},{\"url\":\"" + server.url("/gzip/520")
                + "\",\"method\":\"post\",\"fields\":[" + FIELDS + "]}]}");
        submit("张三", NUMBER);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QueryResultDetailActivity.class.getName(), next.getComponent().getClassName());
        QueryResult result = (QueryResult) next.getSerializableExtra("query_result");
        assertEquals(520, result.data.score);
        // The labelled table cells (name, school, category, time) are parsed into the result along
        // with the score.
        assertEquals("张三 测试大学 英语四级 2013年12月", result.name + " " + result.school + " " + result.category + " " + result.cetTime);
        assertEquals(520, store.getQueryResult().data.score);
        assertEquals("GET /cookie? |null|null", server.requests.get(0));
        // The second request carries the first receipt's URL as Referer and the cookie it set, and
        // the name is sent UTF-8 percent-encoded.
        assertEquals("POST /gzip/520 xm=%E5%BC%A0%E4%B8%89&zkzh=" + NUMBER + "|" + server.url("/cookie") + "|sid=42",
                server.requests.get(1));
    }

    @Test
    public void failuresShowTheirToast() throws Exception {
        // The first receipt succeeds but the second targets port 1, where nothing listens, so the
        // query ends with the network error toast.
        open("{\"receipts\":[{\"url\":\"" + server.url("/score/500") + "\"},{\"url\":\"http://127.0.0.1:1/\",\"fields\":[" + FIELDS + "]}]}");
        submit("张三", NUMBER);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        String[] paths = {"/status/500", "/status/404", "/no-table", "/score/500"};
        int[] messages = {R.string.error_server_exception, R.string.error_request_failure, R.string.error_parse,
                R.string.error_network};
        for (int i = 0; i < paths.length; i++) {
            // Stopping the server only before the last case turns /score/500, which succeeds
            // earlier, into a network failure.
            if (i == paths.length - 1) server.server.stop(0);
            // Clearing the toast record makes waitFor wait for this case's toast instead of
            // returning on the previous one.
            ShadowToast.reset();
            open(server.config(paths[i]));
            submit("张三", NUMBER);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            // The path is the assertion message, so a failure names the case that broke.
            assertEquals(paths[i], app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            // No failure may open the result screen.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void invalidInputShowsTheFieldErrorAndSendsNothing() throws Exception {
        open(server.config("/score/500"));
        submit("张三", "");
        assertEquals(app.getString(R.string.error_field_required), field(R.id.registration_number).getError());
        // Fourteen digits is rejected as invalid; the fifteen-digit NUMBER passes.
        submit("张三", "12345678901234");
        assertEquals(app.getString(R.string.error_invalid_password), field(R.id.registration_number).getError());
        field(R.id.name).setText("");
        field(R.id.registration_number).setText(NUMBER);
        // The editor action with R.id.login triggers the same validation as the button. The error
        // moves to the empty name, and the number's old error is cleared.
        field(R.id.registration_number).onEditorAction(R.id.login);
        assertEquals(app.getString(R.string.error_field_required), field(R.id.name).getError());
        assertNull(field(R.id.registration_number).getError());
        // Half a second of grace shows that no rejected submission reached the server.
        Thread.sleep(500);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void disabledConfigDisablesTheButton() {
        open("{\"disable\":true,\"receipts\":[{\"url\":\"" + server.url("/score/500") + "\",\"fields\":[" + FIELDS + "]}]}");
        assertFalse(activity.findViewById(R.id.sign_in_button).isEnabled());
        // With "disable" set the online form is turned off, and a toast containing this text
        // points the user to the SMS query.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("短信方式查询"));
    }

    @Test
    public void captchaFieldShowsItsImageAndIsSent() throws Exception {
        open("{\"receipts\":[{\"url\":\"" + server.url("/score/500") + "\",\"fields\":[" + FIELDS
                + ",{\"type\":\"captcha\",\"name\":\"yzm\",\"text\":\"验证码\",\"url\":\"" + server.url("/image") + "\"}]}]}");
        ImageView image = (ImageView) activity.findViewById(R.id.captcha_img);
        // The captcha image is fetched from /image on a worker thread, so the test waits until the
        // ImageView gets its drawable.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.captcha_parent).getVisibility());
        assertEquals(48, image.getDrawable().getIntrinsicWidth());

        submit("张三", NUMBER);
        // An empty captcha is caught locally, like the other required fields.
        assertEquals(app.getString(R.string.error_field_required), field(R.id.captcha).getError());
        field(R.id.captcha).setText("x7k2");
        submit("张三", NUMBER);
        waitFor(() -> server.requests.size() > 1);
        // Index 1 because request 0 was the image fetch. Captcha text is appended after the two
        // text fields in the GET query.
        assertEquals("GET /score/500?xm=%E5%BC%A0%E4%B8%89&zkzh=" + NUMBER + "&yzm=x7k2 |null|null", server.requests.get(1));
    }

    @Test
    public void smsFormOpensTheSmsApp() {
        // A saved QueryParam pre-fills the SMS form's number field.
        store.saveQueryParam(new QueryParam("张三", NUMBER));
        open("");
        // Both forms use the same view ids, so lookups are scoped to the SMS fragment's container.
        EditText number = (EditText) activity.findViewById(R.id.sms_query).findViewById(R.id.registration_number);
        View button = activity.findViewById(R.id.sms_query).findViewById(R.id.sign_in_button);
        assertEquals(NUMBER, number.getText().toString());
        number.setText("1234");
        button.performClick();
        assertEquals(app.getString(R.string.error_invalid_password), number.getError());
        assertNull(shadowOf(activity).getNextStartedActivity());

        number.setText(NUMBER);
        button.performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:1066335577", sms.getDataString());
        // With no online values stored, the default number is used and the body is "A" followed by
        // the registration number.
        assertEquals("A" + NUMBER, sms.getStringExtra("sms_body"));
    }

    @Test
    public void onlineParamsComeFromTheStoredConfig() {
        // Both managers come from the injector, as the app gets them.
        UMConfigParamManager params = RoboGuice.getInjector(app).getInstance(UMConfigParamManager.class);
        QueryConfigManager configs = RoboGuice.getInjector(app).getInstance(QueryConfigManager.class);
        assertEquals("1066335577", params.getSMSPhoneNumber());
        assertEquals("http://www.chsi.com.cn/cet/query", configs.getCurrentConfig().receipts.get(0).url);
        // Values written after the managers were obtained are still returned below, so each getter
        // reads the stored config at call time.
        param("SMSPhoneNumber", "10666");
        param("SMSFormat", "CET#%s");
        param("QueryConfig", server.config("/score/1"));
        assertEquals("10666", params.getSMSPhoneNumber());
        assertEquals("CET#%s", params.getSMSFormat());
        assertEquals(server.url("/score/1"), configs.getCurrentConfig().receipts.get(0).url);
    }
}
