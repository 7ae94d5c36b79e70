/*
 * Handles a tap on the simplified Chinese row. It clears a set IAU-name flag, passes the
 * chinese_filename string and a bare "zh" locale with no country to applyLanguage, and dismisses
 * the dialog.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

/**
 * 中国語(簡体)処理クラス
 */
class ChineseLocaleListener implements View.OnClickListener
{
    private final LanguageDialogClickListener chooser;
    private final AlertDialog dialog;

    ChineseLocaleListener(LanguageDialogClickListener chooser, AlertDialog dialog) {
        this.chooser = chooser;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // When the flag is already off, nothing is written and the switch is left untouched.
        if (this.chooser.activity.storage.getIAUName()) {
            this.chooser.activity.storage.setIAUName(false);
            this.chooser.iauNameSwitch.setChecked(this.chooser.activity.storage.getIAUName());
        }

        this.chooser.activity.applyLanguage(this.chooser.activity.getString(R.string.chinese_filename), new Locale("zh"));
        this.dialog.dismiss();
    }
}
