package me.lannono.cetscore;

import android.os.Bundle;

import roboguice.activity.RoboFragmentActivity;

/**
 * Hosts the online query form and the SMS query form. The "controller_name" extra names the
 * controller that HttpQueryFragment runs.
 */
public class QueryActivity extends RoboFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_fragments);
        // support-v4's FragmentActivity can't inflate <fragment> tags here, so the fragments are
        // added in code.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.http_query, new HttpQueryFragment())
                    .add(R.id.sms_query, new SMSQueryFragment())
                    .commit();
        }
    }
}
