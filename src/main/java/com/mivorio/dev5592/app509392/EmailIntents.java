/*
 * Builds a mailto send intent with the address, subject and body, and starts it.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a message to the user's email app.
 */
public final class EmailIntents
{
    private EmailIntents()
    {
    }

    /**
     * Opens a new email to address with the subject and text filled in. The context may be the
     * application's, so the email app starts in a task of its own.
     */
    public static void send(Context context, String address, String subject, String text)
    {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        // The address also goes in EXTRA_EMAIL, for apps that take the recipient from the extra
        // rather than from the URI.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app handles mailto, startActivity throws ActivityNotFoundException to the
        // caller.
        context.startActivity(intent);
    }
}
