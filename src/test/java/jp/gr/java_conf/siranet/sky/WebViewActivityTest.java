/*
 * Starts the web page screen with a url extra and checks two things: that its WebView loaded
 * exactly that address, and that the ad container holds a single AdView.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Test
    public void loadsThePageNamedByTheUrlExtraWithTheBanner() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://localhost/news.html");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView page = activity.findViewById(R.id.webview);
        assertEquals("http://localhost/news.html", shadowOf(page).getLastLoadedUrl());
        ViewGroup adContainer = activity.findViewById(R.id.ad_view);
        // Exactly one child is expected, so a second banner added to the container would break
        // this count.
        assertEquals(1, adContainer.getChildCount());
        assertTrue(adContainer.getChildAt(0) instanceof AdView);
    }
}
