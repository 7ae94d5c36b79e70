/*
 * Handles a tap on the Portuguese row of the language dialog. It resets the IAU-name flag if set,
 * applies the Portuguese resource file with a bare "pt" locale that carries no country, and then
 * closes the dialog.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

/**
 * ポルトガル語処理クラス
 */
class PortugueseLocaleListener implements View.OnClickListener
{
    private final LanguageDialogClickListener chooser;
    private final AlertDialog dialog;

    PortugueseLocaleListener(LanguageDialogClickListener chooser, AlertDialog dialog) {
        this.chooser = chooser;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The switch state comes from storage after the write, so the two cannot disagree.
        if (this.chooser.activity.storage.getIAUName()) {
            this.chooser.activity.storage.setIAUName(false);
            this.chooser.iauNameSwitch.setChecked(this.chooser.activity.storage.getIAUName());
        }

        this.chooser.activity.applyLanguage(this.chooser.activity.getString(R.string.portuguese_filename), new Locale("pt"));
        this.dialog.dismiss();
    }
}
