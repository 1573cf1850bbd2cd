// Stand-in for the material dialogs library's dialog class, under the obfuscated name the app
// code uses: only its builder, handing on to android.app.AlertDialog.Builder.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class a_2 {

    /**
     * A dialog builder. Each setter returns the builder; a() creates the dialog and b() shows it.
     */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The title. */
        public a b(String title) {
            builder.setTitle(title);
            return this;
        }

        /** The message. */
        public a a(String message) {
            builder.setMessage(message);
            return this;
        }

        /** A custom content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** The positive button. */
        public a b(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** The negative button. */
        public a a(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** The neutral button. */
        public a c(String text, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(text, listener);
            return this;
        }

        /** Called when the dialog is cancelled (back key or a tap outside). */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog without showing it. */
        public Dialog a() {
            return builder.create();
        }

        /** Creates the dialog and shows it. */
        public Dialog b() {
            return builder.show();
        }
    }
}
