/*
 * Persists the query parameters, the scheduled check time and a query result in SharedPreferences,
 * each under a key prefixed with "manager_". The result is written as Gson JSON and read back the
 * same way. Every write commits synchronously, so values are on disk before the method returns.
 */
package me.lannono.cetscore.manager;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import me.lannono.cetscore.entities.QueryParam;
import me.lannono.cetscore.entities.QueryResult;
import me.lannono.cetscore.utils.AppLogger;

@Singleton
public class SharedPreferencesMananger {

    final String prefix = "manager";

    SharedPreferences sharedPreferences;
    Gson gson;

    /**
     * Injection uses this constructor; the other one builds its own Gson.
     */
    @Inject
    public SharedPreferencesMananger(SharedPreferences sharedPreferences, Gson gson) {
        this.sharedPreferences = sharedPreferences;
        this.gson = gson;
    }

    public SharedPreferencesMananger(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        gson = new Gson();
    }

    public void saveQueryParam(QueryParam queryParam) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getKeyByName("query_param_name"), queryParam.name);
        editor.putString(getKeyByName("query_param_registration_number"),
                queryParam.registrationNumber);
        editor.commit();
    }

    public QueryParam getQueryParam() {
        QueryParam queryParam = new QueryParam();
        queryParam.name = sharedPreferences.getString(getKeyByName("query_param_name"), "");
        queryParam.registrationNumber = sharedPreferences
                .getString(getKeyByName("query_param_registration_number"), "");
        // An empty registration number, whether missing or saved empty, means no parameter: null
        // is returned even if a name is stored.
        if (queryParam.registrationNumber.equals("")) {
            queryParam = null;
        }
        return queryParam;
    }

    /**
     * @return true表示在定时
     */
    public boolean isScheduled() {
        // A stored time of 0 after cancelSchedule, or any past time, gives false.
        return getScheduleTime() > System.currentTimeMillis();
    }

    public void cancelSchedule() {
        // Zero marks no schedule; it does not remove the alarm, which ScheduleTimeReceiver.cancel
        // does.
        setScheduleTime(0);
    }

    public void setScheduleTime(long time) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(getKeyByName("scheduleTime"), time);
        editor.commit();
    }

    public void saveQueryResult(QueryResult queryResult) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getKeyByName("queryResult"), gson.toJson(queryResult));
        editor.commit();
    }

    public QueryResult getQueryResult() {
        String json = sharedPreferences.getString(getKeyByName("queryResult"), "");
        QueryResult queryResult = null;
        // A missing value and JSON that fails to parse both give null; the exception is only
        // logged.
        try {
            if (!TextUtils.isEmpty(json)) {
                queryResult = gson.fromJson(json, QueryResult.class);
            }
        } catch (Exception e) {
            AppLogger.printStackTrace(e);
        }
        return queryResult;
    }

    public long getScheduleTime() {
        return sharedPreferences.getLong(getKeyByName("scheduleTime"), 0);
    }

    String getKeyByName(String name) {
        // For example, "scheduleTime" becomes "manager_scheduleTime".
        return prefix + "_" + name;
    }

}
