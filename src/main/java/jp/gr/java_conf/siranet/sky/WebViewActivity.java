package jp.gr.java_conf.siranet.sky;

import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.ads.AdSize;

public class WebViewActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);

        // Only AdMob and Unity Ads get a banner, and any other company code leaves the screen
        // without one.
        int ac = storage.AdCompany;

        if (ac == Storage.ADCOMPANY_ADMOB) {
            AdSize adListener = AppUtil.getAdSize(this);
            String s = AppUtil.getAdUnitId(this, storage.getAdUnitId());

            addAdMobBanner(this, s, adListener);
        } else if (ac == Storage.ADCOMPANY_UNITYADS) {
            addUnityBanner(getString(R.string.unityads_placementid_main_banner));
        }

        ScreenView screenView = (ScreenView) findViewById(R.id.screen_view);

        screenView.setScreenId("WebView");

        // Without a "url" extra the web view loads nothing.
        String url = getIntent().getStringExtra("url");

        if (url != null) {
            WebView webView = (WebView) findViewById(R.id.webview);
            webView.loadUrl(url);
        }
    }

}
