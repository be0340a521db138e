// Stand-in for FancyAlertDialog, which no registry serves: a plain dialog with the members HomeFragment calls.
package com.shashank.sony.fancydialoglib;

import android.app.Activity;
import android.app.AlertDialog;

public class FancyAlertDialog {

    public static class Builder {
        private final AlertDialog.Builder dialog;

        public Builder(Activity activity) {
            dialog = new AlertDialog.Builder(activity);
        }

        public Builder build() {
            return this;
        }

        /**
         * The visibility argument is ignored in this stub, unlike the library, which shows or
         * hides the icon by it.
         */
        public Builder setIcon(int icon, Icon visibility) {
            dialog.setIcon(icon);
            return this;
        }

        public Builder setTitle(String title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(String text, final FancyAlertDialogListener listener) {
            dialog.setPositiveButton(text, (d, which) -> listener.OnClick());
            return this;
        }

        public Builder setAnimation(Animation animation) {
            return this;
        }

        public void show() {
            dialog.show();
        }
    }
}
