/*
 * Starts whichever activity the manifest marks as launcher and waits for start-up work to fill the
 * sky's satellites. It then draws the window once through a Canvas subclass that counts circles,
 * lines and texts. The picture goes to target/start-app.png, and a one-line summary, including any
 * dialog's message, goes to target/start-app.txt and to standard output. The test passes only when
 * each count exceeds 10.
 */
package jp.gr.java_conf.siranet.sky;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, as the launcher does: the manifest's MAIN/LAUNCHER activity is started and
 * resumed, its start-up runs, and target/start-app.png (its window) and target/start-app.txt (what it shows) are
 * written. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
    @Test
    public void startTheLauncherActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // The class name comes from the resolved manifest entry, so the test follows whichever
        // activity is declared as launcher; asSubclass throws ClassCastException at once if that
        // class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Start-up: the orbit data download (or its bundled fallback) and the posted work.
        Storage storage = Storage.getInstance();
        // Polls for up to 100 rounds, each with 100 ms of sleep plus 100 ms of looper time, about
        // 20 s at most. It skips waiting if satellites are already present and stops at the first
        // round that finds one; if none ever arrive, the drawing goes ahead anyway.
        for (int i = 0; i < 100 && storage.getSky().satellites.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        List<String> texts = new ArrayList<>();
        // The counters live in an array because the anonymous Canvas can only use effectively
        // final locals; index 0 counts discs and index 1 counts lines.
        int[] shapes = new int[2];
        window.draw(new Canvas(bitmap) {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                shapes[0]++;
                super.drawCircle(x, y, radius, paint);
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                shapes[1]++;
                super.drawLine(startX, startY, stopX, stopY, paint);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        // The target directory must already exist, because FileOutputStream does not create
        // missing directories.
        File target = new File("target");
        try (FileOutputStream out = new FileOutputStream(new File(target, "start-app.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is read; when no dialog is shown, the summary leaves the
        // dialog part out.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Latitude and longitude are held in radians and rounded to whole degrees, so southern or
        // western places appear as negative values such as −34N. subList caps the sample at the
        // first five texts, so fewer than five drawn texts do not throw.
        String line = type.getSimpleName() + " shows the sky from " + Math.round(Math.toDegrees(storage.getLatitude()))
                + "N " + Math.round(Math.toDegrees(storage.getLongitude())) + "E: " + shapes[0] + " discs, " + shapes[1]
                + " lines, " + texts.size() + " texts drawn (e.g. " + texts.subList(0, Math.min(5, texts.size())) + "); "
                + storage.getSky().stars.size() + " stars, " + storage.getSky().satellites.size() + " stations in the sky"
                + (message == null ? "" : "; dialog: " + message.getText());
        Files.write(new File(target, "start-app.txt").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
        System.out.println(line);

        // The summary is the failure message, so a failing run still shows what was drawn.
        assertTrue(line, shapes[0] > 10 && shapes[1] > 10 && texts.size() > 10);
    }
}
