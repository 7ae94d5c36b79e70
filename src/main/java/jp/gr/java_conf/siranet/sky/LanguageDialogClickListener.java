/*
 * Opens the language picker. Each click inflates the language_pick layout, shows it in a new
 * AlertDialog and attaches one locale listener to each of seventeen language rows. Every listener
 * receives this object and the dialog. Through this object it reaches the activity's storage,
 * getString and applyLanguage, and the IAU-name switch. It uses the dialog to dismiss the picker
 * once a choice is applied.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * 言語選択ダイアログ表示クラス
 */
class LanguageDialogClickListener implements View.OnClickListener
{
    /**
     * Read by every locale listener to reach storage, string resources and applyLanguage.
     */
    final PlaceActivity activity;
    /**
     * Set from storage by a locale listener whenever it clears a stored IAU-name flag.
     */
    final Switch iauNameSwitch;

    LanguageDialogClickListener(PlaceActivity activity, Switch iauNameSwitch) {
        this.activity = activity;
        this.iauNameSwitch = iauNameSwitch;
    }

    @Override
    public void onClick(View view) {
        // Built from the activity, so inflation uses that activity as its context.
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent. Every row id looked up below must exist in this layout as a
        // LinearLayout, or the cast or the listener call fails.
        final View languageSelect = inflater.inflate(R.layout.language_pick, null);
        // show() builds and displays the dialog at once, and the row listeners are attached
        // afterward. Each tap on the trigger view creates a separate dialog with fresh listeners.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(languageSelect).show();
        //日本語
        ((LinearLayout) languageSelect.findViewById(R.id.japanese)).setOnClickListener(new JapaneseLocaleListener(this, dialog));
        //ドイツ語
        ((LinearLayout) languageSelect.findViewById(R.id.german)).setOnClickListener(new GermanLocaleListener(this, dialog));
        //ロシア語
        ((LinearLayout) languageSelect.findViewById(R.id.russian)).setOnClickListener(new RussianLocaleListener(this, dialog));
        //フランス語
        ((LinearLayout) languageSelect.findViewById(R.id.french)).setOnClickListener(new FrenchLocaleListener(this, dialog));
        //イタリア語
        ((LinearLayout) languageSelect.findViewById(R.id.italian)).setOnClickListener(new ItalianLocaleListener(this, dialog));
        //スペイン語
        ((LinearLayout) languageSelect.findViewById(R.id.spanish)).setOnClickListener(new SpanishLocaleListener(this, dialog));
        //英語
        ((LinearLayout) languageSelect.findViewById(R.id.english)).setOnClickListener(new EnglishLocaleListener(this, dialog));
        //韓国語
        ((LinearLayout) languageSelect.findViewById(R.id.korean)).setOnClickListener(new KoreanLocaleListener(this, dialog));
        //中国語(台湾)
        ((LinearLayout) languageSelect.findViewById(R.id.taiwanese)).setOnClickListener(new TaiwanLocaleListener(this, dialog));
        //ポルトガル語
        ((LinearLayout) languageSelect.findViewById(R.id.portuguese)).setOnClickListener(new PortugueseLocaleListener(this, dialog));
        //アラビア語
        ((LinearLayout) languageSelect.findViewById(R.id.arabic)).setOnClickListener(new ArabicLocaleListener(this, dialog));
        //トルコ語
        ((LinearLayout) languageSelect.findViewById(R.id.turkish)).setOnClickListener(new TurkishLocaleListener(this, dialog));
        //タイ語
        ((LinearLayout) languageSelect.findViewById(R.id.thai)).setOnClickListener(new ThaiLocaleListener(this, dialog));
        //ペルシア語
        ((LinearLayout) languageSelect.findViewById(R.id.persian)).setOnClickListener(new PersianLocaleListener(this, dialog));
        //中国語(簡体)
        ((LinearLayout) languageSelect.findViewById(R.id.chinese)).setOnClickListener(new ChineseLocaleListener(this, dialog));
        //インドネシア語
        ((LinearLayout) languageSelect.findViewById(R.id.indonesian)).setOnClickListener(new IndonesianLocaleListener(this, dialog));
        //ウクライナ語
        ((LinearLayout) languageSelect.findViewById(R.id.ukrainian)).setOnClickListener(new UkrainianLocaleListener(this, dialog));
    }
}
