/*
 * Produces the query configuration: it reads a JSON string stored under the key "QueryConfig" in
 * the analytics SDK's online parameters, falls back to an embedded JSON when that is empty, and
 * deserializes it with a Gson whose Field handling goes through FieldAdapter. The combine methods
 * then copy the user's name, registration number and, when given, a captcha into the fields of the
 * last receipt, matching fields by their "text" label. Every call to getCurrentConfig parses the
 * JSON again, so edits made to a returned config never carry into the next call.
 */
package me.lannono.cetscore.query;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.umeng.analytics.MobclickAgent;

import me.lannono.cetscore.entities.Field;
import me.lannono.cetscore.entities.QueryConfig;
import me.lannono.cetscore.entities.QueryParam;
import me.lannono.cetscore.entities.Receipt;
import me.lannono.cetscore.utils.CommonUtils;

@Singleton
public class QueryConfigManager{ 
    @Inject private Context context;
    /**
     * Defines one receipt with the two fields the combine methods look up by label, and it has no
     * field labelled for a captcha.
     */
    private String defaultConfigJson = "{\"receipts\":[{\"url\":\"http://www.chsi.com.cn/cet/query\", \"refer\":\"http://www.chsi.com.cn/cet/\", \"fields\":[{\"type\":\"text\",\"name\":\"xm\", \"text\":\"姓名\"}, {\"type\":\"text\",\"name\":\"zkzh\", \"text\":\"准考证号\"}]}]}";
    private Gson gson = getDefaultGson();
    
    public Gson getDefaultGson(){
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates in the JSON are read with the yyyy-MM-dd pattern, and every Field goes through
        // FieldAdapter instead of default reflection.
        gsonBuilder.setDateFormat("yyyy-MM-dd").registerTypeAdapter(Field.class, new FieldAdapter());
        return gsonBuilder.create();
    }

    public QueryConfig getCurrentConfig(){
        String configJson = MobclickAgent.getConfigParams(context, "QueryConfig");//获取键值配置参数
        // A null or empty remote value selects the embedded JSON, so a query can still be built
        // when no online parameter is set.
        if(TextUtils.isEmpty(configJson))configJson = defaultConfigJson;//如果网络参数为空，则使用默认的默认值 
        return gson.fromJson(configJson, QueryConfig.class);
    }

    public QueryConfig combineWithQueryParam(QueryParam queryParam) {
        QueryConfig queryConfig = getCurrentConfig();
        // Only the last receipt is filled; with two receipts this is index 1, and earlier receipts
        // are sent exactly as configured.
        final Receipt receipt = queryConfig.receipts.get(queryConfig.receipts.size() - 1);
        Field nameField = CommonUtils.findByParam(receipt.fields, "text", "姓名");
        Field registrationNumberField = CommonUtils.findByParam(receipt.fields, "text", "准考证号");
        nameField.value = queryParam.name;
        registrationNumberField.value = queryParam.registrationNumber;
        return queryConfig;
    }
    
    public QueryConfig combineWithQueryParamAndCaptcha(QueryParam queryParam, String captcha) {
        QueryConfig queryConfig;
        // A null or empty captcha takes the plain path, so the captcha-labelled field is only
        // looked up when a captcha was actually entered.
        if(!TextUtils.isEmpty(captcha)) {
            queryConfig = getCurrentConfig();
            final Receipt receipt = queryConfig.receipts.get(queryConfig.receipts.size() - 1);
            Field nameField = CommonUtils.findByParam(receipt.fields, "text", "姓名");
            Field registrationNumberField = CommonUtils.findByParam(receipt.fields, "text", "准考证号");
            Field captchaField = CommonUtils.findByParam(receipt.fields, "text", "验证码");
            nameField.value = queryParam.name;
            registrationNumberField.value = queryParam.registrationNumber;
            captchaField.value = captcha;
            
        }else { 
            queryConfig = combineWithQueryParam(queryParam);
        }
        return queryConfig;
    }
}
