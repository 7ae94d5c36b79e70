package jp.gr.java_conf.siranet.sky;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

/** What the tests of several screens read off or do with their views as a user would. */
class Views {
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts the sky view draws in one frame. */
    static List<String> drawnTexts(View skyView) {
        List<String> texts = new ArrayList<>();
        skyView.draw(new Canvas(Bitmap.createBitmap(skyView.getWidth(), skyView.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /**
     * Types into a search field of a focused window letter by letter, as a user does, so that the
     * shown drop-down binds its rows again, and returns the shown row of name.
     */
    static TextView shownSuggestion(AutoCompleteTextView input, String typed, String name) throws Exception {
        ViewRootImpl root = input.getViewRootImpl();
        root.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        input.requestFocus();
        for (int length = 1; length <= typed.length(); length++) {
            input.setText(typed.substring(0, length));
            for (int wait = 0; wait < 50 && !input.isPopupShowing(); wait++) {
                Thread.sleep(20);
                idle(20);
            }
        }
        for (int wait = 0; wait < 50; wait++) {
            Thread.sleep(20);
            idle(20);
            ListView list = ((ListPopupWindow) ReflectionHelpers.getField(input, "mPopup")).getListView();
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView row = list.getChildAt(i).findViewById(R.id.search_item_text);
                if (name.equals(row.getText().toString()) && row.isShown() && row.getHeight() > 0) {
                    return row;
                }
            }
        }
        throw new AssertionError(name + " is not shown in the drop-down");
    }
}
