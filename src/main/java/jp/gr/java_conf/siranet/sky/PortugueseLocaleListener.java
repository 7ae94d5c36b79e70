package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

/**
 * ポルトガル語処理クラス
 */
class PortugueseLocaleListener implements View.OnClickListener
{
    private final LanguageDialogClickListener outer;
    private final AlertDialog dialog;

    PortugueseLocaleListener(LanguageDialogClickListener outer, AlertDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Any language choice leaves the IAU-name setting off; the switch is read back from
        // storage so it mirrors the stored value.
        if (this.outer.activity.storage.getIAUName()) {
            this.outer.activity.storage.setIAUName(false);
            this.outer.toggle.setChecked(this.outer.activity.storage.getIAUName());
        }

        // Language-only locale, with no country.
        this.outer.activity.applyLanguage(this.outer.activity.getString(R.string.portuguese_filename), new Locale("pt"));
        this.dialog.dismiss();
    }
}
