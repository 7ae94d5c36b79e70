package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

/**
 * トルコ語処理クラス
 */
class TurkishLocaleListener implements View.OnClickListener
{
    private final LanguageDialogClickListener outer;
    private final AlertDialog dialog;

    TurkishLocaleListener(LanguageDialogClickListener outer, AlertDialog dialog) {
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

        // Language-only locale, with no country.
        this.outer.activity.applyLanguage(this.outer.activity.getString(R.string.turkish_filename), new Locale("tr"));
        this.dialog.dismiss();
    }
}
