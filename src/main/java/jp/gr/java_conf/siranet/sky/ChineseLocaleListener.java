package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

/**
 * 中国語(簡体)処理クラス
 */
class ChineseLocaleListener implements View.OnClickListener
{
    private final LanguageDialogClickListener outer;
    private final AlertDialog dialog;

    ChineseLocaleListener(LanguageDialogClickListener outer, AlertDialog dialog) {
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

        // Plain "zh" with no country, unlike the Taiwan listener's zh_TW.
        this.outer.activity.applyLanguage(this.outer.activity.getString(R.string.chinese_filename), new Locale("zh"));
        this.dialog.dismiss();
    }
}
