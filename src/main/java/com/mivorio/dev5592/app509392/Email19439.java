/*
 * Reads a recipient, subject and body from string resources, hands them to EmailIntents.send, then
 * logs an Email event with the recipient and subject.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;
import android.content.res.Resources;

public class Email19439 {

    public void runIntent(Context appContext) {
        // Resources come from the application context, whatever kind of context the caller passes.
        Resources r = appContext.getApplicationContext().getResources();
        String addressTo = r.getString(R.string.Email19439_address);
        String subject = r.getString(R.string.Email19439_subject);
        String textBody = r.getString(R.string.Email19439_text);
        EmailIntents.send(appContext, addressTo, subject, textBody);
        Analytics.logEvent("Email", addressTo, subject);
    }
}
