/*
 * Stand-in for the support library's AlertDialog under its published name, written for this
 * project. Podcasts that import it by this name call its Builder with the shrunken builder members
 * of c.a_2, which it hands on to.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    public static class Builder extends c.a_2 {

        public Builder(Context context) {
            super(context);
        }

        // The builder members again, each returning this Builder, as the published Builder's do,
        // so a chain can be kept in an AlertDialog.Builder variable.

        @Override
        public Builder a() {
            super.a();
            return this;
        }

        @Override
        public Builder b(CharSequence message) {
            super.b(message);
            return this;
        }

        @Override
        public Builder a(android.view.View view) {
            super.a(view);
            return this;
        }

        @Override
        public Builder a(android.content.DialogInterface.OnClickListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public Builder b(android.content.DialogInterface.OnClickListener listener) {
            super.b(listener);
            return this;
        }

        @Override
        public Builder a(android.content.DialogInterface.OnCancelListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public Builder setOnCancelListener(android.content.DialogInterface.OnCancelListener listener) {
            super.setOnCancelListener(listener);
            return this;
        }
    }
}
