/*
 * Runs a score query now, in the background, and shows the outcome. attemptQuery saves the view's
 * name and registration number if none are stored, shows progress and starts UserLoginTask. The
 * task builds the request from the view's input, adding the captcha when one is typed. When it
 * finishes, it opens the detail screen with the result or shows a toast chosen from the failure
 * reason. mAuthTask is the shared guard that keeps a second query from starting while one runs.
 */
package me.lannono.cetscore.controller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

import me.lannono.cetscore.QueryResultDetailActivity;
import me.lannono.cetscore.R;
import me.lannono.cetscore.entities.QueryParam;
import me.lannono.cetscore.entities.QueryResult;
import me.lannono.cetscore.manager.SharedPreferencesMananger;
import me.lannono.cetscore.query.QueryConfigManager;
import me.lannono.cetscore.query.ScoreQuery;
import me.lannono.cetscore.view.interfaces.IScoreQueryView;

import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectResource;

@ContextSingleton
public class ScoreQueryController extends IScoreQuery {

    @InjectResource(R.string.action_score_query) String text;
    @Inject ScoreQuery scoreQuery;
    @Inject QueryConfigManager configManager;
    @Inject Context context;
    @Inject SharedPreferencesMananger spMananger;

    public ScoreQueryController(
            IScoreQueryView queryView, Context context) {
        super(queryView, context);
    }

    /**
     * Non-null while a query runs; cleared in onPostExecute and onCancelled.
     */
    private UserLoginTask mAuthTask = null;

    @Override
    public void attemptQuery() {
        // A second call while a task runs is ignored, not queued.
        if (mAuthTask != null) {
            return;
        }

        // Stored parameters are not overwritten: once a registration number is stored, a different
        // name or number typed later is not saved.
        if (spMananger.getQueryParam() == null) {
            String name = scoreQueryView.getName();
            String registrationNumber = scoreQueryView.getRegistrationNumber();
            QueryParam queryParam = new QueryParam(name, registrationNumber);
            spMananger.saveQueryParam(queryParam);
        }

        // Show a progress spinner, and kick off a background task to
        // perform the score query.
        scoreQueryView.showProgress(true);
        mAuthTask = new UserLoginTask();
        mAuthTask.execute((Void) null);
    }

    @Override
    public String getActionText() {
        return text;
    }

    public class UserLoginTask extends AsyncTask<Void, Void, QueryResult> {
        @Override
        protected QueryResult doInBackground(Void... params) {
            QueryResult result;
            QueryParam queryParam = new QueryParam(
                    scoreQueryView.getName(), scoreQueryView.getRegistrationNumber());

            // A non-empty captcha selects the request variant that carries it; otherwise only the
            // name and number are combined with the config.
            if (!TextUtils.isEmpty(scoreQueryView.getCaptcha())) {
                result = scoreQuery.query(
                        configManager.combineWithQueryParamAndCaptcha(
                                queryParam, scoreQueryView.getCaptcha()));
            } else {
                result = scoreQuery.query(
                        configManager.combineWithQueryParam(queryParam));
            }
            return result;
        }

        @Override
        protected void onPostExecute(final QueryResult result) {
            // Cleared first so a new query can start, even on the early return after the detail
            // screen is launched.
            mAuthTask = null;
            scoreQueryView.showProgress(false);

            int message;
            // A successful request with an empty resultHtml is treated as a parse error.
            if (result.requestSuccess) {
                if (!TextUtils.isEmpty(result.resultHtml)) {
                    // Only the first successful result is kept; later results are shown but not
                    // stored.
                    if (spMananger.getQueryResult() == null) {
                        spMananger.saveQueryResult(result);
                    }

                    Intent intent = new Intent(context, QueryResultDetailActivity.class);
                    intent.putExtra("query_result", result);

                    context.startActivity(intent);
                    return;
                } else {
                    message = R.string.error_parse;
                }
            } else {
                // Default for failures; Network and ServerException get their own messages, while
                // any other reason, or a null one, keeps this one.
                message = R.string.error_request_failure;

                if (result.failureReason == QueryResult.FailureReason.Network) {
                    message = R.string.error_network;
                } else if (result.failureReason == QueryResult.FailureReason.ServerException) {
                    message = R.string.error_server_exception;
                }
            }

            // Reached only on the failure paths, so online config is refreshed just before the
            // error toast.
            MobclickAgent.updateOnlineConfig(context);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            scoreQueryView.showProgress(false);
        }
    }

}
