/*
 * Handles a tap on the Thai row of the picker. It clears the IAU-name flag if set, applies the
 * Thai file name with a language-only "th" locale, and closes the dialog.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

/**
 * タイ語処理クラス
 */
class ThaiLocaleListener implements View.OnClickListener
{
    private final LanguageDialogClickListener chooser;
    private final AlertDialog dialog;

    ThaiLocaleListener(LanguageDialogClickListener chooser, AlertDialog dialog) {
        this.chooser = chooser;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Skipped entirely when the flag is false. Otherwise the flag is written off and the
        // switch is set from storage.
        if (this.chooser.activity.storage.getIAUName()) {
            this.chooser.activity.storage.setIAUName(false);
            this.chooser.iauNameSwitch.setChecked(this.chooser.activity.storage.getIAUName());
        }

        this.chooser.activity.applyLanguage(this.chooser.activity.getString(R.string.thai_filename), new Locale("th"));
        this.dialog.dismiss();
    }
}
