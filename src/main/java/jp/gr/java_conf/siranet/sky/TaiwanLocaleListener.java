/*
 * Handles a tap on the traditional Chinese (Taiwan) row. It resets a set IAU-name flag and its
 * switch, applies the taiwanese_filename string with Locale.TAIWAN (language zh, country TW), and
 * dismisses the dialog.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

/**
 * 中国語(台湾)処理クラス
 */
class TaiwanLocaleListener implements View.OnClickListener
{
    private final LanguageDialogClickListener chooser;
    private final AlertDialog dialog;

    TaiwanLocaleListener(LanguageDialogClickListener chooser, AlertDialog dialog) {
        this.chooser = chooser;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Storage changes first and the switch then reads its state back, before the language is
        // applied.
        if (this.chooser.activity.storage.getIAUName()) {
            this.chooser.activity.storage.setIAUName(false);
            this.chooser.iauNameSwitch.setChecked(this.chooser.activity.storage.getIAUName());
        }

        this.chooser.activity.applyLanguage(this.chooser.activity.getString(R.string.taiwanese_filename), Locale.TAIWAN);
        this.dialog.dismiss();
    }
}
