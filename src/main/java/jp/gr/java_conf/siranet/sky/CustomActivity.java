/*
 * Base activity whose onCreate takes the Storage instance and the DataSave preferences. rateApp,
 * isRtlLanguage, onStart and onPause read these, so none of them may run before onCreate. The
 * banner methods replace the contents of the R.id.ad_view container with one ad,
 * loadDefaultPosition picks a default place from locale-specific string resources, and onPause
 * saves the version code and the container's ad touch record.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class CustomActivity extends AppCompatActivity {

	/**
	 * Both the older and the newer codes are listed for Hebrew (he, iw) and Yiddish (yi, ji), so a
	 * match holds whichever form Locale.getLanguage() returns.
	 */
	private static final Set<String> rtlLanguages;
	static {
		Set<String> languages = new HashSet<>();
		languages.add("ar");
		languages.add("dv");
		languages.add("fa");
		languages.add("ha");
		languages.add("he");
		languages.add("iw");
		languages.add("ji");
		languages.add("ps");
		languages.add("ur");
		languages.add("yi");
		rtlLanguages = Collections.unmodifiableSet(languages);
	}

	protected String defaultRegion;

	protected double defaultLongitude,defaultLatitude;

	protected com.google.gson.Gson gson = new com.google.gson.Gson();

	protected SharedPreferences prefs;

	protected Storage storage;

	/**
	 * Empties the ad container first so that only the new ad is in it; the view is inserted at
	 * index 0, centred, and only then asked to load.
	 */
	public void addAdMobBanner(Context context, String adUnitId, com.google.android.gms.ads.AdSize adSize) {

		DebugLog.log("AdMobCreateLayout start");
		ViewGroup viewGroup = (ScreenView) findViewById(R.id.ad_view);
		viewGroup.removeAllViews();

		com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adSize);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,1);
        viewGroup.addView(adView,0,layoutParams);
        adView.loadAd(new AdRequest.Builder().build());

	}

	public void addUnityBanner(String unitId) {

		ViewGroup viewGroup = (ScreenView) findViewById(R.id.ad_view);
		viewGroup.removeAllViews();

		// The size is fixed at 320 × 50, whatever the screen, and the listener below only logs
		// each banner event.
		UnityBannerSize size = new UnityBannerSize(320,50);
		BannerView bannerView = new BannerView(this,unitId,size);

		bannerView.setListener(new BannerView.IListener() {
			@Override
			public void onBannerClick(BannerView bannerView) {
				DebugLog.log("check1","onBannerClick");
			}
			@Override
			public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
				DebugLog.log("check1","onBannerFailedToLoad");
			}
			@Override
			public void onBannerLeftApplication(BannerView bannerView) {
				DebugLog.log("check1","onBannerLeftApplication");
			}
			@Override
			public void onBannerLoaded(BannerView bannerView) {
				DebugLog.log("check1","onBannerLoaded");
			}
			@Override
			public void onBannerShown(BannerView bannerView) {
				DebugLog.log("check1","onBannerShown");
			}
		});

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,1);

		viewGroup.addView(bannerView,0,layoutParams);
		bannerView.load();

}

	/**
	 * Native methods need a loaded native library that provides them; otherwise a call throws
	 * UnsatisfiedLinkError.
	 */
	public native String addOrbitDataFromJNI();

	/**
	 * Tries string resources from the most to the least specific, and getIdentifier returns 0 for
	 * a missing name. For locale ja_JP the order is defpos_ja_JP, then defpos_ja, then defpos__JP,
	 * then defpos. If even defpos is missing, getString throws.
	 */
	protected void loadDefaultPosition() {
		Locale locale = AppUtil.getSystemLocale(this);
		String language = locale.getLanguage();
		String country = locale.getCountry();
		int stringId = getResources().getIdentifier("defpos_" + language + "_" + country, "string", getPackageName());
		if (stringId == 0) {
			stringId = getResources().getIdentifier("defpos_" + language, "string", getPackageName());
		}
		if (stringId == 0) {
			stringId = getResources().getIdentifier("defpos__" + country, "string", getPackageName());
		}
		if (stringId == 0) {
			stringId = getResources().getIdentifier("defpos", "string", getPackageName());
		}
		// The chosen string must read region/latitude/longitude, with latitude before longitude;
		// Region/10.5/20.25 gives latitude 10.5 and longitude 20.25. Fewer than three parts or a
		// non-number throws.
		String[] parts = getResources().getString(stringId).split("/");
		this.defaultRegion = parts[0];
		this.defaultLatitude = Double.parseDouble(parts[1]);
		this.defaultLongitude = Double.parseDouble(parts[2]);
	}

	public native String orbitData2FromJNI();

	public boolean isRtlLanguage(Context context) {
		// A language chosen in Storage overrides the system locale.
		Locale locale = storage.getEnableLanguage() ? storage.getLocale() : AppUtil.getSystemLocale(context);
		return rtlLanguages.contains(locale.getLanguage());
	}

	public void rateApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// With no handler for the market scheme, the failure is only printed and the flag is
		// still written.
		intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putBoolean("ratedUs", true);
		edit.apply();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.storage = Storage.getInstance();
		this.prefs = getSharedPreferences("DataSave", 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The ad container may be absent from a subclass's layout, so its touch record is saved
		// only when the container is found; apply writes asynchronously.
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putInt("versionCode", this.storage.getVersionCode());
		ScreenView screenView = findViewById(R.id.ad_view);
		if (screenView != null) {
			edit.putString("adTouchLastDate", screenView.getLastDate());
			edit.putInt("adTouchNum", screenView.getTouchNum());
		}
		edit.apply();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (this.storage.getNightMode()) {
			// Applied on each start while night mode is on; nothing here clears it when night mode
			// is off.
			getWindow().getDecorView().setSystemUiVisibility(262);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
