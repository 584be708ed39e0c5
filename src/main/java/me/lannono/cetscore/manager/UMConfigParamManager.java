/*
 * Reads SMS settings from Umeng online config parameters through MobclickAgent; the phone number
 * falls back to a fixed value when the parameter is empty or missing, while the format has no
 * fallback.
 */
package me.lannono.cetscore.manager;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

public class UMConfigParamManager {

    @Inject Context context;

    public String getSMSPhoneNumber() {
        String phoneNumber = MobclickAgent.getConfigParams(context, "SMSPhoneNumber");
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = "1066335577";
        }

        return phoneNumber;
    }

    public String getSMSFormat() {
        return MobclickAgent.getConfigParams(context, "SMSFormat");
    }

}
