/*
 * Handles a tap on the English row of the picker. It resets the IAU-name flag and its switch if
 * the flag is on, applies the English file name with Locale.ENGLISH, and closes the dialog.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

/**
 * 英語処理クラス
 */
class EnglishLocaleListener implements View.OnClickListener
{
    private final LanguageDialogClickListener chooser;
    private final AlertDialog dialog;

    EnglishLocaleListener(LanguageDialogClickListener chooser, AlertDialog dialog) {
        this.chooser = chooser;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The switch is set from the stored value rather than a literal, so it reflects what
        // storage now returns.
        if (this.chooser.activity.storage.getIAUName()) {
            this.chooser.activity.storage.setIAUName(false);
            this.chooser.iauNameSwitch.setChecked(this.chooser.activity.storage.getIAUName());
        }

        this.chooser.activity.applyLanguage(this.chooser.activity.getString(R.string.english_filename), Locale.ENGLISH);
        this.dialog.dismiss();
    }
}
