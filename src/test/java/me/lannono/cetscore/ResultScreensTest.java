/*
 * Checks the screens shown after a query. The splash routes to the query screen or, when a result
 * is stored, to the success screen. The detail screen's background, title, low-score dialog,
 * missing-score handling and share flow are covered too. Helpers build a successful QueryResult,
 * open the detail activity with it, and click a view found by its text before taking the next
 * started activity.
 */
package me.lannono.cetscore;

import static me.lannono.cetscore.LocalServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import me.lannono.cetscore.controller.ScoreQueryController;
import me.lannono.cetscore.entities.QueryResult;
import me.lannono.cetscore.entities.Score;
import me.lannono.cetscore.manager.SharedPreferencesMananger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {

    Application app = RuntimeEnvironment.getApplication();

    /**
     * The result has success set and carries a fixed test time, the given category and the given
     * score, with no name or school.
     */
    static QueryResult result(int score, String category) {
        QueryResult result = new QueryResult();
        result.data = new Score();
        result.data.score = score;
        result.category = category;
        result.cetTime = "2013年12月";
        result.success = true;
        return result;
    }

    Intent next(Activity activity, String click) throws Exception {
        // With click null this only waits, as the splash starts its next activity on its own after
        // building the injector.
        if (click != null) Start.byText(activity.getWindow().getDecorView(), click).performClick();
        // waitFor runs the main looper, so activities started from posted callbacks are seen too.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    QueryResultDetailActivity detail(QueryResult result) {
        Intent intent = new Intent(app, QueryResultDetailActivity.class).putExtra("query_result", result);
        return Robolectric.buildActivity(QueryResultDetailActivity.class, intent).setup().get();
    }

    @Test
    public void splashWithoutResultOpensTheQueryScreen() throws Exception {
        Intent next = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), null);
        assertEquals(QueryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ScoreQueryController.class.getName(), next.getStringExtra("controller_name"));
    }

    @Test
    public void storedResultOpensTheSuccessScreen() throws Exception {
        new SharedPreferencesMananger(PreferenceManager.getDefaultSharedPreferences(app)).saveQueryResult(result(520, "英语六级"));
        Intent next = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), null);
        assertEquals(QuerySuccessActivity.class.getName(), next.getComponent().getClassName());

        Activity success = Robolectric.buildActivity(QuerySuccessActivity.class, next).setup().get();
        assertEquals("520", ((TextView) success.findViewById(R.id.score)).getText().toString());
        assertEquals(520, ((QueryResult) next(success, "查看详情").getSerializableExtra("query_result")).data.score);
        // The success screen stays usable after the first click: its second button reopens the
        // score query.
        assertEquals(ScoreQueryController.class.getName(), next(success, "查询成绩").getStringExtra("controller_name"));
    }

    @Test
    public void backgroundAndTitleFollowTheResult() {
        int[] scores = {400, 430, 500, 600};
        // Each score maps to the background at the same index: 400 to result_failure, 430 to
        // result_low, 500 to result_high, 600 to result_perfect.
        int[] backgrounds = {R.drawable.result_failure, R.drawable.result_low, R.drawable.result_high, R.drawable.result_perfect};
        for (int i = 0; i < scores.length; i++) {
            QueryResultDetailActivity detail = detail(result(scores[i], "英语六级"));
            assertEquals(backgrounds[i], shadowOf(detail.findViewById(R.id.result_container).getBackground()).getCreatedFromResId());
            assertEquals(String.valueOf(scores[i]), ((TextView) detail.findViewById(R.id.score)).getText().toString());
            // The title joins the time and the category, then adds 考试成绩.
            assertEquals("2013年12月英语六级考试成绩", ((TextView) detail.findViewById(R.id.cet_title)).getText().toString());
        }
        // A six-level result shows no dialog for any of these scores, even 400.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lowCet4ScoreOffersTheMarketLink() throws Exception {
        // A four-level result of 424 opens a dialog right away during setup.
        QueryResultDetailActivity detail = detail(result(424, "英语四级"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted, so the looper runs before checking the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.example.practice"), shadowOf(detail).getNextStartedActivity().getData());
    }

    @Test
    public void resultWithoutScoreShowsToastAndCloses() {
        QueryResult noData = result(0, "英语四级");
        noData.data = null;
        // Both a null data and a score of zero count as no score.
        for (QueryResult result : Arrays.asList(noData, result(0, "英语四级"))) {
            ShadowToast.reset();
            assertTrue(detail(result).isFinishing());
            assertEquals("抱歉，结果无法显示", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSavesTheResultImageAndOpensTheChooser() throws Exception {
        // The share image goes under a "cet" folder in external storage, created here so a stale
        // file can be placed in it.
        File folder = new File(Environment.getExternalStorageDirectory(), "cet");
        folder.mkdirs();
        File old = new File(folder, "1share.jpg");
        // A leftover share image must be deleted by the share flow, as checked below.
        assertTrue(old.createNewFile());

        // The share intent is wrapped in a chooser, so the real intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = next(detail(result(500, "英语六级")), "分享");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // For 500 the subject opens with 还不错, and the text repeats the subject exactly.
        assertEquals("还不错。PoweredBy 成绩查询(cetscore.example)。", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(share.getStringExtra(Intent.EXTRA_SUBJECT), share.getStringExtra(Intent.EXTRA_TEXT));
        File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(folder, image.getParentFile());
        assertFalse(old.exists());
        byte[] jpeg = Files.readAllBytes(image.toPath());
        // FF D8 is the JPEG start-of-image marker, so the saved file was written as a JPEG.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    }
}
