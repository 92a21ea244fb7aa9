/*
 * Stand-in for the support library's AlertDialog under its shrunken name (android.support.v7.app.c),
 * written for this project. Only its builder, c.a_2, is called; it hands on to the framework
 * android.app.AlertDialog.Builder. The shrunken builder members follow the twin calls other
 * podcasts make with the published names.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a_2 {

        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setCancelable(true) */
        public a_2 a() {
            builder.setCancelable(true);
            return this;
        }

        /** setMessage */
        public a_2 b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setView */
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener) */
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener) */
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** setOnCancelListener under its published name, for podcasts that call it so: a(listener) */
        public a_2 setOnCancelListener(DialogInterface.OnCancelListener listener) {
            return a(listener);
        }

        /** create */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
