/*
 * Shows a web page in an activity: after inflating the layout it adds a banner from the ad company
 * selected in the shared settings, tags the screen, and loads the address passed in the launching
 * intent's "url" extra.
 */
package jp.gr.java_conf.siranet.sky;

import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.ads.AdSize;

public class WebViewActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);

        // storage is inherited. For ADCOMPANY_NONE or any other value neither branch runs, and no
        // banner is added.
        int adCompany = storage.AdCompany;

        if (adCompany == Storage.ADCOMPANY_ADMOB) {
            AdSize adSize = AppUtil.getAdSize(this);
            String adUnitId = AppUtil.getAdUnitId(this, storage.getAdUnitId());

            addAdMobBanner(this, adUnitId, adSize);
        } else if (adCompany == Storage.ADCOMPANY_UNITYADS) {
            addUnityBanner(getString(R.string.unityads_placementid_main_banner));
        }

        ScreenView screenView = (ScreenView) findViewById(R.id.screen_view);

        screenView.setScreenId("WebView");

        String url = getIntent().getStringExtra("url");

        // Without the extra the WebView is left empty.
        if (url != null) {
            WebView webView = (WebView) findViewById(R.id.webview);
            webView.loadUrl(url);
        }
    }

}
