package me.lannono.cetscore.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Inject;

public class SMSManager {

    @Inject Context context;

    /**
     * Opens the SMS app addressed to the number with the body filled in.
     */
    public void startSMSActivity(String phoneNumber, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        intent.putExtra("sms_body", body);
        context.startActivity(intent);
    }
}
