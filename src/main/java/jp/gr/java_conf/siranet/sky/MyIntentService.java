/*
 * Loads the star catalog from the Star.txt asset into the shared SkyModel on the IntentService
 * worker thread. start sends an intent with the READ_STAR action, and onHandleIntent acts only on
 * that action. loadStars reads each tab-separated line, resolves localized names from string
 * resources and appends a CelestialBody to sky.stars.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MyIntentService extends IntentService {
    private final String	assetName = "Star.txt";
	private SkyModel sky;
	private Storage storage;

    public MyIntentService() {
		super("MyIntentService");
    }

    public static void start(Context context) {
        Intent intent = new Intent(context,MyIntentService.class);
        intent.setAction("jp.gr.java_conf.siranet.sky.action.READ_STAR");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("jp.gr.java_conf.siranet.sky.action.READ_STAR".equals(action)) loadStars();
        }
    }

	private void loadStars() {
		storage = Storage.getInstance();
		sky = storage.getSky();
        Context c;
        // With the language option on, a context carrying the stored locale makes the string
        // lookups below resolve in that locale; before API N the deprecated locale field is set
        // instead.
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
			// If the asset cannot be opened, sky.stars is left unchanged.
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
					// getIdentifier gives 0 when no string of that name exists, which leaves the
					// local or IAU name empty below.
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
					// Bodies are appended, never replaced, so each run adds the whole catalog
					// again.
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
