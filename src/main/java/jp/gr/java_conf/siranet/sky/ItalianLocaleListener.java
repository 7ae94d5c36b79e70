package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

/**
 * イタリア語処理クラス
 */
class ItalianLocaleListener implements View.OnClickListener
{
    private final LanguageDialogClickListener outer;
    private final AlertDialog dialog;

    ItalianLocaleListener(LanguageDialogClickListener outer, AlertDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Choosing a language leaves the IAU-name setting off; the switch takes its state from
        // storage, not a constant.
        if (this.outer.activity.storage.getIAUName()) {
            this.outer.activity.storage.setIAUName(false);
            this.outer.toggle.setChecked(this.outer.activity.storage.getIAUName());
        }

        // Locale.ITALY carries country IT as well as the language.
        this.outer.activity.applyLanguage(this.outer.activity.getString(R.string.italian_filename), Locale.ITALY);
        this.dialog.dismiss();
    }
}
