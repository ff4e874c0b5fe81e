package com.torrolix.and.keymapper.support;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a report to the user's mail app (ACTION_SEND), addressed to the contact address.
 */
public final class Mailer {
    public static final String contactAddress = "contact@vendor.example";

    /**
     * The report goes as the mail text. Started as a new task, as the context may be a service.
     */
    public static void sendEmailWithAttachments(String subject, StringBuilder report, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, report.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
