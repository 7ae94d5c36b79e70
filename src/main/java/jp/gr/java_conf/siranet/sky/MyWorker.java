/*
 * Loads the star catalog from the Star.txt asset into the shared SkyModel as WorkManager work. The
 * constructor keeps the worker's Context only through a WeakReference, which loadStars reads back
 * before opening the asset. Each tab-separated line becomes a CelestialBody with localized names
 * and a navigational flag, appended to sky.stars. doWork always reports success, because loadStars
 * handles its own exceptions.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class MyWorker extends Worker {
    private final String	assetName = "Star.txt";
	private SkyModel sky;
	private Storage storage;
	/**
	 * Raw WeakReference to the Context given at construction; loadStars casts its value back to
	 * Context.
	 */
	private WeakReference	contextRef;

    public MyWorker(Context c, WorkerParameters wp) {
        super(c, wp);
		contextRef = new WeakReference(c);
    }

    @Override
    public ListenableWorker.Result doWork() {
        loadStars();
		// Success is returned even when the asset failed to open or a line stopped the read.
		return ListenableWorker.Result.success();
    }

	private void loadStars() {
		storage = Storage.getInstance();
		sky = storage.getSky();
        Context c = (Context)contextRef.get();
        // With the language option on, c is replaced by a derived context carrying the stored
        // locale, so the resource lookups below use it; otherwise the worker's own context is
        // used.
        if(storage.getEnableLanguage()) {
            Configuration config = new Configuration();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) config.setLocale(storage.getLocale());
            else config.locale = storage.getLocale();
            c = c.createConfigurationContext(config);
        }
        InputStream input;
        BufferedReader reader;
        try {
            input = c.getResources().getAssets().open(assetName);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        } catch(Exception e) {
			e.printStackTrace();
			return;
        }
		String	iauName, localName, name;
		String	fields[];
		int nameId, iauNameId;
		double a, d, plx, mag;
		int m;
		CelestialBody body;
        try {
            try {
                String line;
                // tab separated: key, four numeric columns, one integer column
                while((line = reader.readLine()) != null) {
					fields = line.split("\t");
					// A key with no matching string resource gives id 0 and thus an empty local
					// name.
					nameId = c.getResources().getIdentifier(fields[0],"string",c.getPackageName());
					iauNameId = c.getResources().getIdentifier("IAU_"+fields[0],"string",c.getPackageName());
					name = fields[0];
					a = Double.valueOf(fields[1]);
					d = Double.valueOf(fields[2]);
					plx = Double.valueOf(fields[3]);
					mag = Double.valueOf(fields[4]);
					iauName = "";
					localName = (nameId==0) ? "" : c.getResources().getString(nameId);
					if (iauNameId!=0)
						iauName = c.getResources().getString(iauNameId);
					m = Integer.parseInt(fields[5]);
					body = new CelestialBody(name, a, d, plx, mag, localName, iauName, m);
					body.navigational = sky.navigationalStarNames.contains(body.name);
					// Appended without clearing, so each run adds every catalog line again.
					sky.stars.add(body);
                }
            } finally {
                reader.close();
            }
        } catch(final Exception e) {
            e.printStackTrace();
        }
	}
}
