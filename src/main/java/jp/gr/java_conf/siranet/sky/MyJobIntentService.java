/*
 * Loads the star catalog from the Star.txt asset into the shared SkyModel as queued
 * JobIntentService work. enqueue submits work under job id 1000, and onHandleWork runs loadStars
 * whatever the intent holds. Each tab-separated line becomes a CelestialBody with names from
 * string resources, marked navigational when its key is in sky.navigationalStarNames.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;

import androidx.core.app.JobIntentService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MyJobIntentService extends JobIntentService {
    private final String	assetName = "Star.txt";
	private SkyModel sky;
	private Storage storage;

    /**
     * Every caller must use the same job id 1000 for this service class.
     */
    static void enqueue(Context context,Intent intent) {
        enqueueWork(context,MyJobIntentService.class,1000,intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        loadStars();
    }

	private void loadStars() {
		storage = Storage.getInstance();
		sky = storage.getSky();
        Context c;
        // The stored locale overrides the device one for resource lookups only while the language
        // option is on.
        if(storage.getEnableLanguage()) {
            Configuration config = new Configuration();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) config.setLocale(storage.getLocale());
            else config.locale = storage.getLocale();
            c = createConfigurationContext(config);
        } else c = this;
        InputStream input;
        BufferedReader reader;
        try {
            input = c.getResources().getAssets().open(assetName);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        } catch(Exception e) {
			// An asset that cannot be opened ends the load with nothing added.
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
					nameId = c.getResources().getIdentifier(fields[0],"string",c.getPackageName());
					// The IAU name resource is the key prefixed with IAU_; a missing one yields an
					// empty name.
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
					// Repeated runs append the catalog again, since sky.stars is never cleared
					// here.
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
