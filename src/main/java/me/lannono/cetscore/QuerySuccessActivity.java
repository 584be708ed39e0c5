/*
 * Shows the stored score when the saved query result succeeded and offers two actions. One opens
 * the detail screen with the stored result, and the other starts a new query through QueryActivity
 * with ScoreQueryController. The detail action reads the stored result again at click time, so it
 * passes whatever is stored then.
 */
package me.lannono.cetscore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

import me.lannono.cetscore.controller.ScoreQueryController;
import me.lannono.cetscore.entities.QueryResult;
import me.lannono.cetscore.manager.SharedPreferencesMananger;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_query_success)
public class QuerySuccessActivity extends RoboActivity {

    @InjectView(R.id.score)TextView scoreTextView;
    @Inject
    SharedPreferencesMananger spMananger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QueryResult queryResult = spMananger.getQueryResult();

        // Without a stored successful result, the score view keeps the text from the layout.
        if(queryResult != null && queryResult.success){
            scoreTextView.setText(String.valueOf(queryResult.data.score));
        }

        MobclickAgent.onEvent(this, "enter_query_success_activity");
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

    public void showDetailAction(View v){
        QueryResult queryResult = spMananger.getQueryResult();
        Intent intent = new Intent(this,QueryResultDetailActivity.class);
        // Sent as an extra and read back in QueryResultDetailActivity under the same
        // "query_result" key. That screen closes itself when data is missing or the score is 0.
        intent.putExtra("query_result", queryResult);
        startActivity(intent);
    }

    public void handleQueryTestAction(View v){
        startQueryActivity(ScoreQueryController.class.getName());
    }

    void startQueryActivity(String controllerName){
        Intent intent = new Intent(this,QueryActivity.class);
        intent.putExtra("controller_name",controllerName);
        startActivity(intent);
    }
}
