package jp.gr.java_conf.siranet.sky;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PlaceActivity extends CustomActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

	private boolean panelVisible = true;
	private final int defaultMode = 1;
	final int defaultFlags = 1;
	private ColorStateList textColors;
	/**
	 * Main-looper handler that drives clockUpdater. removeCallbacks on it stops the clock.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Inflated by the first map dialog and reused by every later one.
	 */
	private View mapView = null;
	protected final int permissionRequestCode = 100;
	private boolean hasLocationPermission;
	private GoogleMap map;
	private FusedLocationProviderClient locationClient;
	private LocationCallback locationCallback;
	private LocationRequest locationRequest;
	private SensorManager sensorManager = null;
	private SensorEventListener lightSensorListener = null;
	/**
	 * Starts above the 10 lux threshold, so the panel is shown until the first reading arrives.
	 */
	private float lightLevel = 100;
	private AlertDialog mapDialog;
	private Handler uiHandler;

	/**
	 * Results of the latest day search, null when no crossing falls within the searched day.
	 */
	private Date sunriseTime;
	private Date sunsetTime;
	private Date moonriseTime;
	private Date moonsetTime;

	/**
	 * Copies the combined insets of the two queried types onto the view's four margins. The view's
	 * layout params must be MarginLayoutParams. Returning CONSUMED stops child views from applying
	 * the same insets again.
	 */
	private static WindowInsetsCompat applyInsetsMargins(View targetView,
			WindowInsetsCompat initialInsets) {
		Insets barInsets = initialInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
		ViewGroup.MarginLayoutParams mlpBottom = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
		mlpBottom.topMargin = barInsets.top;
		mlpBottom.leftMargin = barInsets.left;
		mlpBottom.bottomMargin = barInsets.bottom;
		mlpBottom.rightMargin = barInsets.right;
		targetView.setLayoutParams(mlpBottom);
		return WindowInsetsCompat.CONSUMED;
	}

	/**
	 * Copies saved settings into storage, then mirrors storage into the widgets. It runs in
	 * onCreate before any listener is attached, and again in every onResume. setChecked notifies a
	 * listener only when the state changes, so reloading matching values fires no handler. It uses
	 * textColors, which onCreate must set first.
	 */
	private void loadPreferences() {
		storage.setSwipeMove(prefs.getBoolean("swipeMove", false));
		// Doubles are stored as their raw 64-bit pattern in a long. The key spelling "longtitude"
		// must match savePreferences exactly. Defaults are converted to radians, the unit storage
		// holds.
		storage.setLongitude(Double.longBitsToDouble(prefs.getLong("longtitude",
				Double.doubleToRawLongBits(Math.toRadians(defaultLongitude)))));
		double l = Double.longBitsToDouble(prefs.getLong("latitude",
				Double.doubleToRawLongBits(Math.toRadians(defaultLatitude))));
		storage.setLatitude(l);
		// Sine and cosine are cached alongside the latitude. Every place that sets the latitude
		// must update both, as the save button does.
		storage.setSinLatitude(Math.sin(l));
		storage.setCosLatitude(Math.cos(l));
		storage.setCorrectDirection(Double.longBitsToDouble(prefs.getLong("correctdirection",
				Double.doubleToRawLongBits(Math.toRadians(0)))));
		storage.setDateTime(prefs.getBoolean("dateTime", false));
		Calendar sTime = Calendar.getInstance();
		sTime.setTimeInMillis(prefs.getLong("calendar", sTime.getTimeInMillis()));
		storage.setUseUTC(prefs.getBoolean("mUseUTC", false));
		storage.setCalendar(sTime);
		storage.setVM(Double.longBitsToDouble(prefs.getLong("VM",
				Double.doubleToRawLongBits(5))));
		storage.setNightMode(prefs.getBoolean("nightMode", false));
		storage.setBigFontSize(prefs.getBoolean("bigFontSize", false));
		storage.setCrossHair(prefs.getBoolean("crosshair", false));
		storage.setAltitudeAzimuth(prefs.getBoolean("altitude_azimuth", true));
		storage.setRaDec(prefs.getBoolean("ra_dec", false));
		storage.setBelowHorizon(prefs.getBoolean("belowhorizon", true));
		storage.setConstellationLine(prefs.getBoolean("constellation_line", true));
		storage.setConstellationName(prefs.getBoolean("constellation_name", true));
		storage.setStarName(prefs.getBoolean("star_name", true));
		storage.setIAUName(prefs.getBoolean("mIAU_name", false));
		storage.setSensorAvailable(prefs.getBoolean("sensorAvailable", false));
		storage.setEcliptic(prefs.getBoolean("mEcliptic", false));
		storage.setEquator(prefs.getBoolean("mEquator", false));
		storage.setGalacticEquator(prefs.getBoolean("mGalacticEquator", false));
		storage.setCardinalPoints(prefs.getBoolean("mCardinalPoints", true));
		storage.setDisableSleepMode(prefs.getBoolean("mDisableSleepMode", false));
		storage.setMessier(prefs.getBoolean("mMessier", false));
		storage.setISS(prefs.getBoolean("mISS", true));
		storage.setCSS(prefs.getBoolean("mCSS", false));
		storage.setPole(prefs.getBoolean("mPole", false));
		storage.setNavigationalStars(prefs.getBoolean("mNavigationalStars", false));
		storage.setEnableLanguage(prefs.getBoolean("mEnableLanguage", false));
		String lc = prefs.getString("mLocale", "");
		Locale loc = gson.fromJson(lc, new TypeToken<Locale>(){}.getType());
		// A null locale from the stored text falls back to the device locale.
		if (loc == null) {
			loc = Locale.getDefault();
		}
		storage.setLocale(loc);
		storage.setLanguageString(prefs.getString("mLanguageString", ""));
		storage.setMagneticSensorAccuracy(prefs.getBoolean("mMagneticSensorAccuracy", false));
		// Without sensors, the sensor switch is forced on and locked. Its text names each missing
		// sensor, with a space between them when both are missing. The magnetic-accuracy switch is
		// forced off and locked.
		if (!storage.getSensorAvailable()) {
			Switch sens = (Switch)findViewById(R.id.sensor_switch);
			sens.setEnabled(false);
			sens.setChecked(true);
			int color = AppUtil.getColor(this, R.color.color24);
			if (storage.getNightMode()) {
				color = AppUtil.toNightColor(color);
			}
			sens.setTextColor(color);
			SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			Sensor acceleration = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.useTouch_mode));
			sb.append("\n");
			if (acceleration == null) {
				sb.append(getString(R.string.acceleration_sensor_not_available));
			}
			if (magneticField == null) {
				if (acceleration == null) {
					sb.append(" ");
				}
				sb.append(getString(R.string.magnetic_sensor_not_available));
			}
			sens.setText(sb.toString());
			Switch mas = (Switch)findViewById(R.id.magSensor_switch);
			mas.setEnabled(false);
			mas.setChecked(false);
			mas.setTextColor(color);
		}
		else {
			findViewById(R.id.useTouchInfo).setVisibility(View.GONE);
			Switch mas = (Switch)findViewById(R.id.magSensor_switch);
			mas.setEnabled(true);
			mas.setChecked(storage.getMagneticSensorAccuracy());
		}

		// Rounds to six decimals for display: 139.69170034 → round(139691700.34) = 139691700 →
		// 139.6917.
		double dLon = (double)Math.round(Math.toDegrees(storage.getLongitude()) * 1000000);
		dLon /= 1000000;
		((EditText)findViewById(R.id.longEdit)).setText(String.valueOf(dLon));
		double dLat = (double)Math.round(Math.toDegrees(storage.getLatitude()) * 1000000);
		dLat /= 1000000;
		((EditText)findViewById(R.id.latiEdit)).setText(String.valueOf(dLat));
		double direction = (double)Math.round(Math.toDegrees(storage.getCorrectDirection()) * 1000000);
		direction /= 1000000;
		((EditText)findViewById(R.id.directionEdit)).setText(String.valueOf(direction));
		Switch dts = (Switch)findViewById(R.id.dateTimeSwitch);
		dts.setChecked(storage.getDateTime());
		LinearLayout dl = (LinearLayout)findViewById(R.id.dateLayout);
		LinearLayout tl = (LinearLayout)findViewById(R.id.timeLayout);
		Calendar now;
		// With a preset time the stored calendar is shown, otherwise the current time. The labels
		// are greyed out when the preset is off.
		if (storage.getDateTime()) {
			dl.setEnabled(true);
			tl.setEnabled(true);
			((TextView)findViewById(R.id.dateLabel)).setTextColor(textColors);
			((TextView)findViewById(R.id.date)).setTextColor(textColors);
			((TextView)findViewById(R.id.timeLabel)).setTextColor(textColors);
			((TextView)findViewById(R.id.time)).setTextColor(textColors);
			now = storage.getCalendar();
			now.getTimeInMillis();
		}
		else {
			dl.setEnabled(false);
			tl.setEnabled(false);
			int color = AppUtil.getColor(this, R.color.color09);
			if (storage.getNightMode()) {
				color = AppUtil.toNightColor(color);
			}
			((TextView)findViewById(R.id.dateLabel)).setTextColor(color);
			((TextView)findViewById(R.id.date)).setTextColor(color);
			((TextView)findViewById(R.id.timeLabel)).setTextColor(color);
			((TextView)findViewById(R.id.time)).setTextColor(color);
			now = Calendar.getInstance();
			now.getTimeInMillis();
		}
		TextView date = (TextView)findViewById(R.id.date);
		DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
		df.setTimeZone(storage.getTimeZone());
		date.setText(df.format(now.getTime()));
		TextView time = (TextView)findViewById(R.id.time);
		df = DateFormat.getTimeInstance(DateFormat.SHORT);
		df.setTimeZone(storage.getTimeZone());
		time.setText(df.format(now.getTime()));

		Switch enableLanguage = (Switch)findViewById(R.id.language_switch);
		enableLanguage.setChecked(storage.getEnableLanguage());
		LinearLayout languageChooser = (LinearLayout)findViewById(R.id.language_chooser);
		if (storage.getEnableLanguage()) {
			languageChooser.setEnabled(true);
			((TextView)findViewById(R.id.languageLabel)).setTextColor(textColors);
			((TextView)findViewById(R.id.language)).setTextColor(textColors);
			((TextView)findViewById(R.id.language)).setText(storage.getLanguageString());
		}
		else {
			languageChooser.setEnabled(false);
			languageChooser.setEnabled(false);
			int color = AppUtil.getColor(this, R.color.color09);
			if (storage.getNightMode()) {
				color = AppUtil.toNightColor(color);
			}
			((TextView)findViewById(R.id.languageLabel)).setTextColor(color);
			((TextView)findViewById(R.id.language)).setTextColor(color);
			((TextView)findViewById(R.id.language)).setText("");
		}

		// For these two satellite IDs, the switch text shows the data epoch ±9 days followed by
		// the calculationFailed string. The matching table is then refilled from the stored
		// predictions. now is overwritten here, so this loop must stay after the date and time
		// labels have been formatted from it.
		for (PassPredictor pp: storage.getSky().asteroids) {
			if ("NORAD25544".equals(pp.name) || "NORAD48274".equals(pp.name)) {
				now.setTime(pp.epochDate);
				now.add(Calendar.DATE, -9);
				Date l1 = now.getTime();
				now.setTime(pp.epochDate);
				now.add(Calendar.DATE, 9);
				Date l2 = now.getTime();
				DateFormat df2 = DateFormat.getDateInstance(DateFormat.SHORT);
				StringBuffer sb = new StringBuffer();
				if ("NORAD25544".equals(pp.name)) {
					sb.append(getString(R.string.ISS_Name));
				}
				else {
					sb.append(getString(R.string.Tiangong_Name));
				}
				sb.append("\n");
				sb.append(df2.format(l1));
				sb.append(" - ");
				sb.append(df2.format(l2));
				sb.append("\n");
				sb.append(getString(R.string.calculationFailed));
				if ("NORAD25544".equals(pp.name)) {
					TableLayout tl2 = (TableLayout)findViewById(R.id.ISS_Table);
					fillPredictionTable(tl2, storage.predictISS);
					if (storage.getISS()) {
						tl2.setVisibility(View.VISIBLE);
						tl2.invalidate();
					}
					else {
						tl2.setVisibility(View.GONE);
					}
					Switch sISS = (Switch)findViewById(R.id.ISS_switch);
					sISS.setText(sb.toString());
				}
				else {
					TableLayout tl2 = (TableLayout)findViewById(R.id.CSS_Table);
					fillPredictionTable(tl2, storage.predictCSS);
					if (storage.getCSS()) {
						tl2.setVisibility(View.VISIBLE);
						tl2.invalidate();
					}
					else {
						tl2.setVisibility(View.GONE);
					}
					Switch sCSS = (Switch)findViewById(R.id.CSS_switch);
					sCSS.setText(sb.toString());
				}
			}
		}
		// Seek bar progress encodes VM as (VM × 10) − 10, the inverse of the seek bar listener in
		// onCreate: VM 5.0 → 40, and progress 0 → VM 1.0. The cast truncates toward zero.
		double m2 = storage.getVM();
		int cc = (int)((m2 * 10.0) - 10);
		SeekBar b2 = (SeekBar)findViewById(R.id.vm_seekbar);
		b2.setProgress(cc);
		TextView tv2 = (TextView)findViewById(R.id.vm_text);
		tv2.setText(String.format("%.1f", m2));

		Switch nms = (Switch)findViewById(R.id.nightmode_switch);
		nms.setChecked(storage.getNightMode());
		Switch bfs = (Switch)findViewById(R.id.bigfontsize_switch);
		bfs.setChecked(storage.getBigFontSize());
		Switch chs = (Switch)findViewById(R.id.crosshair_switch);
		chs.setChecked(storage.getCrossHair());
		Switch aas = (Switch)findViewById(R.id.aa_switch);
		aas.setChecked(storage.getAltitudeAzimuth());
		Switch raDec = (Switch)findViewById(R.id.radec_switch);
		raDec.setChecked(storage.getRaDec());
		Switch bhs = (Switch)findViewById(R.id.belowhorizon_switch);
		bhs.setChecked(storage.getBelowHorizon());
		Switch cons1 = (Switch)findViewById(R.id.constellation_line_switch);
		cons1.setChecked(storage.getConstellationLine());
		Switch cons2 = (Switch)findViewById(R.id.constellation_name_switch);
		cons2.setChecked(storage.getConstellationName());
		Switch sns = (Switch)findViewById(R.id.starname_switch);
		sns.setChecked(storage.getStarName());
		Switch s1 = (Switch)findViewById(R.id.IAUName_switch);
		s1.setChecked(storage.getIAUName());
		Switch s2 = (Switch)findViewById(R.id.ecliptic_switch);
		s2.setChecked(storage.getEcliptic());
		Switch s3 = (Switch)findViewById(R.id.equator_switch);
		s3.setChecked(storage.getEquator());
		Switch s4 = (Switch)findViewById(R.id.galacticEquator_switch);
		s4.setChecked(storage.getGalacticEquator());
		Switch s7 = (Switch)findViewById(R.id.cardinalPoints_switch);
		s7.setChecked(storage.getCardinalPoints());
		Switch s5 = (Switch)findViewById(R.id.sleepMode_switch);
		s5.setChecked(storage.getDisableSleepMode());
		Switch s6 = (Switch)findViewById(R.id.messier_switch);
		s6.setChecked(storage.getMessier());
		Switch s8 = (Switch)findViewById(R.id.ISS_switch);
		s8.setChecked(storage.getISS());
		Switch s9 = (Switch)findViewById(R.id.CSS_switch);
		s9.setChecked(storage.getCSS());
		Switch s10 = (Switch)findViewById(R.id.pole_switch);
		s10.setChecked(storage.getPole());
		Switch s11 = (Switch)findViewById(R.id.navi_star_switch);
		s11.setChecked(storage.getNavigationalStars());
		Switch s12 = (Switch)findViewById(R.id.utc_switch);
		s12.setChecked(storage.getUseUTC());
	}

	/**
	 * Called when the dialog's map is ready. Registers the idle listener and centres the camera on
	 * the coordinates in the edit fields. Empty fields count as 0; any other text must parse as a
	 * number.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setOnCameraIdleListener(this);
		TextView tv = (EditText)findViewById(R.id.latiEdit);
		String str = defaultIfEmpty(tv.getText().toString(), "0");
		double latitude = Double.parseDouble(str);
		tv = (EditText)findViewById(R.id.longEdit);
		str = defaultIfEmpty(tv.getText().toString(), "0");
		double longitude = Double.parseDouble(str);
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
	}

	/**
	 * Maps an azimuth in radians to one of eight 45° sector labels, with 0° at the centre of
	 * char_n's sector. Degrees are truncated toward zero first, so -22.9° becomes -22 and lands in
	 * char_n's sector. Values at or below -157.5° and above 157.5° both return char_s, which joins
	 * the sector across ±180°. Example: 1.2 rad ≈ 68.75° → 68 → char_e.
	 */
	public String getDirectionName(double dir) {
		int d = (int)Math.toDegrees(dir);

		if (d <= -180 + 22.5) {
			return getString(R.string.char_s);
		} else if (d <= -180 + 67.5) {
			return getString(R.string.char_sw);
		} else if (d <= -180 + 112.5) {
			return getString(R.string.char_w);
		} else if (d <= -180 + 157.5) {
			return getString(R.string.char_nw);
		} else if (d <= -180 + 202.5) {
			return getString(R.string.char_n);
		} else if (d <= -180 + 247.5) {
			return getString(R.string.char_ne);
		} else if (d <= -180 + 292.5) {
			return getString(R.string.char_e);
		} else if (d <= -180 + 337.5) {
			return getString(R.string.char_se);
		} else {
			return getString(R.string.char_s);
		}
	}

	/**
	 * Mirrors the camera target into the dialog labels, rounded to six decimals, whenever the map
	 * stops moving. mapView is null until the dialog has been shown once.
	 */
	@Override
	public void onCameraIdle() {
		CameraPosition cp = map.getCameraPosition();
		DebugLog.log("check1", "latitude: " + cp.target.latitude
				+ " longitude: " + cp.target.longitude);

		if (mapView != null) {
			double dLat = (double)Math.round(cp.target.latitude * 1000000);
			dLat /= 1000000;
			((TextView)mapView.findViewById(R.id.dialog_mapview_latitude)).setText(String.valueOf(dLat));
			double dLon = (double)Math.round(cp.target.longitude * 1000000);
			dLon /= 1000000;
			((TextView)mapView.findViewById(R.id.dialog_mapview_longitude)).setText(String.valueOf(dLon));
		}
	}

	/**
	 * Finds moonrise and moonset within one calendar day in storage's time zone. That day is the
	 * preset date when dateTime is on, otherwise today. Both stay null when no crossing falls
	 * within that day.
	 */
	public void computeMoonEvents(double lat, double lng, double sinLat, double cosLat) {
		Calendar ct2 = Calendar.getInstance(storage.getTimeZone());

		if (storage.getDateTime()) {
			ct2.setTime(storage.getCalendar().getTime());
		}

		int t1_year = ct2.get(Calendar.YEAR);
		int t1_month = ct2.get(Calendar.MONTH);
		int t1_date = ct2.get(Calendar.DATE);
		// clear() drops the time of day and the milliseconds, so T1 is exactly local midnight.
		ct2.clear();
		ct2.set(t1_year, t1_month, t1_date, 0, 0, 0);
		Date T1 = new Date();
		T1.setTime(ct2.getTimeInMillis());
		// Adding one calendar day gives the next local midnight. On a daylight-saving change day
		// the window is 23 or 25 hours, not 24.
		ct2.add(Calendar.DATE, 1);
		Date T2 = new Date();
		T2.setTime(ct2.getTimeInMillis());

		Luminary sp_T1 = new Luminary();
		sp_T1.computePosition(T1);
		sp_T1.toEquatorial(T1);
		sp_T1.updatePosition(lng, lat, T1, sinLat, cosLat);
		// Subtracting horizonOffset makes zero altitude mean rise or set. Every sample in the
		// search gets the same shift, so the sign tests compare like with like.
		sp_T1.altitude -= sp_T1.horizonOffset;

		Luminary sp_T2 = new Luminary();
		sp_T2.computePosition(T2);
		sp_T2.toEquatorial(T2);
		sp_T2.updatePosition(lng, lat, T2, sinLat, cosLat);
		sp_T2.altitude -= sp_T2.horizonOffset;
		// Reset before the search so that a day without an event reports null instead of the
		// previous result.
		moonriseTime = null;
		moonsetTime = null;

		findMoonEvents(T1, T2, sp_T1, sp_T2, lat, lng, sinLat, cosLat);
	}

	/**
	 * Bisects [T1, T2] for the instant where the corrected altitude changes sign. sp_T1 and sp_T2
	 * must have altitudes of opposite sign. Both are overwritten through copyFrom as the bracket
	 * narrows, so the caller's objects change.
	 */
	public Date findMoonCrossing(Date T1, Date T2, Luminary sp_T1, Luminary sp_T2, double lat, double lng, double sinLat, double cosLat) {
		long dt = 60000; // (ms) threshold = 1 minute
		Luminary sp_X = new Luminary();
		long l_T1 = T1.getTime();
		long l_T2 = T2.getTime();
		Date X = new Date();
		// The loop stops once the bracket is at most 60,000 ms wide and returns its midpoint. A 12
		// h half-day needs 10 steps: 43,200,000 / 2^9 = 84,375 ms is still too wide, and
		// 43,200,000 / 2^10 ≈ 42,188 ms is not.
		X.setTime((l_T1 + l_T2) / 2L);
		// bisection towards the horizon crossing
		while (l_T2 - l_T1 > dt) {
			sp_X.computePosition(X);
			sp_X.toEquatorial(X);
			sp_X.updatePosition(lng, lat, X, sinLat, cosLat);
			sp_X.altitude -= sp_X.horizonOffset;
			// An exact zero is itself the crossing. Returning here also keeps the sign test below
			// from seeing a zero product.
			if (sp_X.altitude == 0) {
				return(X);
			}
			// If X has the same sign as the T1 end, the crossing lies later, so the lower bound
			// moves up. Otherwise X replaces the T2 end. Either way each end keeps its original
			// sign, and the caller's later sign tests rely on that.
			if (sp_X.altitude * sp_T1.altitude > 0) {
				l_T1 = X.getTime();
				sp_T1.copyFrom(sp_X);
			}
			else {
				l_T2 = X.getTime();
				sp_T2.copyFrom(sp_X);
			}
			X = new Date();
			X.setTime((l_T1 + l_T2) / 2L);
		}
		return(X);
	}

	/**
	 * Searches [T, T2] recursively for moonrise and moonset and writes them to the fields. sp_T1
	 * and sp_T2 must hold the corrected altitudes at T and T2. A half whose ends differ in sign
	 * holds a crossing, which is refined by bisection. A half whose ends share a sign may still
	 * hold both a rise and a set, so it is split again.
	 */
	public void findMoonEvents(Date T, Date T2, Luminary sp_T1, Luminary sp_T2, double lat, double lng, double sinLat, double cosLat) {
		long l_T1 = T.getTime();
		long l_T2 = T2.getTime();
		long dt = 60000;  // (ms) threshold = 1 minute

		// Recursion floor: windows narrower than one minute are dropped. From a 24 h day this is
		// reached after 11 halvings (86,400,000 / 2^11 ≈ 42,188 ms). A day with no sign change
		// anywhere is therefore split into about 2^11 intervals.
		if (l_T2 - l_T1 < dt) {
			return;
		}

		Luminary sp_M = new Luminary();
		Date M = new Date();
		long l_M = (l_T1 + l_T2) / 2L;
		M.setTime(l_M);
		sp_M.computePosition(M);
		sp_M.toEquatorial(M);
		sp_M.updatePosition(lng, lat, M, sinLat, cosLat);
		sp_M.altitude -= sp_M.horizonOffset;

		// A negative product means the sign flips inside [T, M]. The end below the horizon decides
		// the event: below at T means a rise. The bisection mutates sp_T1 and sp_M but keeps their
		// signs, so the next test and the recursion still see the right signs.
		if (sp_M.altitude * sp_T1.altitude < 0.0) {
			if (sp_T1.altitude < 0.0) {
				moonriseTime = findMoonCrossing(T, M, sp_T1, sp_M, lat, lng, sinLat, cosLat);
			}
			else {
				moonsetTime = findMoonCrossing(T, M, sp_T1, sp_M, lat, lng, sinLat, cosLat);
			}
		}

		if (sp_T2.altitude * sp_M.altitude < 0.0) {
			if (sp_M.altitude < 0.0) {
				moonriseTime = findMoonCrossing(M, T2, sp_M, sp_T2, lat, lng, sinLat, cosLat);
			}
			else {
				moonsetTime = findMoonCrossing(M, T2, sp_M, sp_T2, lat, lng, sinLat, cosLat);
			}
		}

		// Once both events are known, the rest of the window is skipped. A later assignment
		// replaces an earlier one of the same kind, so with two rises in one day the one found
		// last is kept.
		if (moonriseTime != null && moonsetTime != null) {
			return;
		}
		// halves without a sign change may still hide two crossings, so search them further
		if (sp_T1.altitude * sp_M.altitude >= 0.0) {
			Luminary sp_TT = new Luminary();
			Date TT = new Date();
			long l_TT = (l_T1 + l_M) / 2L;
			TT.setTime(l_TT);
			sp_TT.computePosition(TT);
			sp_TT.toEquatorial(TT);
			sp_TT.updatePosition(lng, lat, TT, sinLat, cosLat);
			sp_TT.altitude -= sp_TT.horizonOffset;

			// The earlier half is searched further. An end at exactly zero altitude also leads
			// here, because the test is >= 0.
			findMoonEvents(T, M, sp_T1, sp_M, lat, lng, sinLat, cosLat);
		}
		if (sp_M.altitude * sp_T2.altitude >= 0.0) {
			Luminary sp_TT2 = new Luminary();
			Date TT2 = new Date();
			long l_TT2 = (l_M + l_T2) / 2L;
			TT2.setTime(l_TT2);
			sp_TT2.computePosition(TT2);
			sp_TT2.toEquatorial(TT2);
			sp_TT2.updatePosition(lng, lat, TT2, sinLat, cosLat);
			sp_TT2.altitude -= sp_TT2.horizonOffset;

			findMoonEvents(M, T2, sp_M, sp_T2, lat, lng, sinLat, cosLat);
		}
	}

	/**
	 * Same search as computeMoonEvents, for sunrise and sunset over the local day in storage's
	 * time zone.
	 */
	public void computeSunEvents(double lat, double lng, double sinLat, double cosLat) {
		Calendar ct2 = Calendar.getInstance(storage.getTimeZone());

		if (storage.getDateTime()) {
			ct2.setTime(storage.getCalendar().getTime());
		}

		int t1_year = ct2.get(Calendar.YEAR);
		int t1_month = ct2.get(Calendar.MONTH);
		int t1_date = ct2.get(Calendar.DATE);
		ct2.clear();
		ct2.set(t1_year, t1_month, t1_date, 0, 0, 0);
		Date T1 = new Date();
		T1.setTime(ct2.getTimeInMillis());
		ct2.add(Calendar.DATE, 1);
		Date T2 = new Date();
		T2.setTime(ct2.getTimeInMillis());

		SunPosition sp_T1 = new SunPosition();
		sp_T1.computeSunPosition(T1);
		sp_T1.toEquatorial(T1);
		sp_T1.updatePosition(lng, lat, T1, sinLat, cosLat);
		// The same additive correction is applied to every sun sample, here and in both search
		// methods. If it changed in only one place, the sign tests would compare different
		// horizons.
		sp_T1.altitude += 0.004617289 / sp_T1.distance;

		SunPosition sp_T2 = new SunPosition();
		sp_T2.computeSunPosition(T2);
		sp_T2.toEquatorial(T2);
		sp_T2.updatePosition(lng, lat, T2, sinLat, cosLat);
		sp_T2.altitude += 0.004617289 / sp_T2.distance;
		sunriseTime = null;
		sunsetTime = null;

		findSunEvents(T1, T2, sp_T1, sp_T2, lat, lng, sinLat, cosLat);
	}

	/**
	 * Bisection for the sun, with the same preconditions as findMoonCrossing. sp_T1 and sp_T2 must
	 * differ in sign and are overwritten as the bracket narrows.
	 */
	public Date findSunCrossing(Date T1, Date T2, SunPosition sp_T1, SunPosition sp_T2, double lat, double lng, double sinLat, double cosLat) {
		long dt = 60000; // (ms) threshold = 1 minute
		SunPosition sp_X = new SunPosition();
		long l_T1 = T1.getTime();
		long l_T2 = T2.getTime();
		Date X = new Date();
		X.setTime((l_T1 + l_T2) / 2L);
		// bisection towards the horizon crossing
		while (l_T2 - l_T1 > dt) {
			sp_X.computeSunPosition(X);
			sp_X.toEquatorial(X);
			sp_X.updatePosition(lng, lat, X, sinLat, cosLat);
			sp_X.altitude += 0.004617289 / sp_X.distance;
			// An exact zero is returned at once as the crossing.
			if (sp_X.altitude == 0) {
				return(X);
			}
			// Moves whichever bracket end has the same sign as X, so each end keeps its original
			// sign.
			if (sp_X.altitude * sp_T1.altitude > 0) {
				l_T1 = X.getTime();
				sp_T1.copyFrom(sp_X);
			}
			else {
				l_T2 = X.getTime();
				sp_T2.copyFrom(sp_X);
			}
			X = new Date();
			X.setTime((l_T1 + l_T2) / 2L);
		}
		return(X);
	}

	/**
	 * Recursive day search for sunrise and sunset, with the same rules as findMoonEvents. The
	 * one-minute floor is reached after 11 halvings of a 24 h window.
	 */
	public void findSunEvents(Date T, Date T2, SunPosition sp_T1, SunPosition sp_T2, double lat, double lng, double sinLat, double cosLat) {
		long l_T1 = T.getTime();
		long l_T2 = T2.getTime();
		long dt = 60000;  // (ms) threshold = 1 minute

		if (l_T2 - l_T1 < dt) {
			return;
		}

		SunPosition sp_M = new SunPosition();
		Date M = new Date();
		long l_M = (l_T1 + l_T2) / 2L;
		M.setTime(l_M);
		sp_M.computeSunPosition(M);
		sp_M.toEquatorial(M);
		sp_M.updatePosition(lng, lat, M, sinLat, cosLat);
		sp_M.altitude += 0.004617289 / sp_M.distance;

		// A sign flip inside [T, M]. If the sun is below the horizon at T, the crossing is a rise,
		// otherwise a set.
		if (sp_M.altitude * sp_T1.altitude < 0.0) {
			if (sp_T1.altitude < 0.0) {
				sunriseTime = findSunCrossing(T, M, sp_T1, sp_M, lat, lng, sinLat, cosLat);
			}
			else {
				sunsetTime = findSunCrossing(T, M, sp_T1, sp_M, lat, lng, sinLat, cosLat);
			}
		}

		if (sp_T2.altitude * sp_M.altitude < 0.0) {
			if (sp_M.altitude < 0.0) {
				sunriseTime = findSunCrossing(M, T2, sp_M, sp_T2, lat, lng, sinLat, cosLat);
			}
			else {
				sunsetTime = findSunCrossing(M, T2, sp_M, sp_T2, lat, lng, sinLat, cosLat);
			}
		}

		// Stops when both are found. Otherwise a later crossing of the same kind replaces an
		// earlier one.
		if (sunriseTime != null && sunsetTime != null) {
			return;
		}
		// halves without a sign change may still hide two crossings, so search them further
		if (sp_T1.altitude * sp_M.altitude >= 0.0) {
			SunPosition sp_TT = new SunPosition();
			Date TT = new Date();
			long l_TT = (l_T1 + l_M) / 2L;
			TT.setTime(l_TT);
			sp_TT.computeSunPosition(TT);
			sp_TT.toEquatorial(TT);
			sp_TT.updatePosition(lng, lat, TT, sinLat, cosLat);
			sp_TT.altitude += 0.004617289 / sp_TT.distance;

			findSunEvents(T, M, sp_T1, sp_M, lat, lng, sinLat, cosLat);
		}
		if (sp_M.altitude * sp_T2.altitude >= 0.0) {
			SunPosition sp_TT2 = new SunPosition();
			Date TT2 = new Date();
			long l_TT2 = (l_M + l_T2) / 2L;
			TT2.setTime(l_TT2);
			sp_TT2.computeSunPosition(TT2);
			sp_TT2.toEquatorial(TT2);
			sp_TT2.updatePosition(lng, lat, TT2, sinLat, cosLat);
			sp_TT2.altitude += 0.004617289 / sp_TT2.distance;

			findSunEvents(M, T2, sp_M, sp_T2, lat, lng, sinLat, cosLat);
		}
	}

	/**
	 * Rebuilds a pass table from a list of PassPrediction objects. removeAllViews makes repeated
	 * calls replace the rows instead of appending. An empty list gives a single message row. Each
	 * pass adds five rows: date, column headings, entry, culmination and disappearance. Elements
	 * of any other type fail the cast.
	 */
	public void fillPredictionTable(TableLayout tl, List ppp) {
		tl.removeAllViews();
		if (ppp.size() == 0) {
			TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.row_no_prediction, null);
			TextView tv2 = (TextView)row.findViewById(R.id.no_prediction_message);
			tv2.setText(R.string.no_prediction);
			tl.addView(row, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
		else {
			Iterator itr = ppp.iterator();
			while (itr.hasNext()) {
				PassPrediction pp = (PassPrediction)itr.next();
				TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.row_prediction_date, null);
				TextView approachDate = (TextView)row.findViewById(R.id.approach_date);
				DateFormat df2 = DateFormat.getDateInstance(DateFormat.FULL);
				// Dates and times use storage's time zone, so the table follows the UTC switch.
				df2.setTimeZone(storage.getTimeZone());
				approachDate.setText(df2.format(pp.rise.time));
				tl.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

				row = (TableRow)getLayoutInflater().inflate(R.layout.row_prediction, null);
				((TextView)row.findViewById(R.id.pass_time)).setText(getString(R.string.appear));
				((TextView)row.findViewById(R.id.pass_direction)).setText(getString(R.string.direction));
				((TextView)row.findViewById(R.id.pass_altitude)).setText(getString(R.string.altitude));
				tl.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

				row = (TableRow)getLayoutInflater().inflate(R.layout.row_prediction, null);
				((TextView)row.findViewById(R.id.time_title)).setText(getString(R.string.entry));
				DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
				timeFormat.setTimeZone(storage.getTimeZone());
				((TextView)row.findViewById(R.id.pass_time)).setText(timeFormat.format(pp.rise.time));
				((TextView)row.findViewById(R.id.pass_direction)).setText(String.format(Locale.US, "%s(%d)", getDirectionName(pp.rise.azimuth), (int)Math.toDegrees(pp.rise.azimuth)));
				((TextView)row.findViewById(R.id.pass_altitude)).setText(String.format(Locale.US, "%d", (int)Math.toDegrees(pp.rise.altitude)));
				tl.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

				row = (TableRow)getLayoutInflater().inflate(R.layout.row_prediction, null);
				((TextView)row.findViewById(R.id.time_title)).setText(getString(R.string.culmination));
				((TextView)row.findViewById(R.id.pass_time)).setText(timeFormat.format(pp.peak.time));
				((TextView)row.findViewById(R.id.pass_direction)).setText(String.format(Locale.US, "%s(%d)", getDirectionName(pp.peak.azimuth), (int)Math.toDegrees(pp.peak.azimuth)));
				TextView altitude = (TextView)row.findViewById(R.id.pass_altitude);
				altitude.setText(String.format(Locale.US, "%d", (int)Math.toDegrees(pp.peak.altitude)));
				// Passes culminating at 30° or more get a highlighted altitude cell. The test uses
				// the exact angle, while the cell shows the truncated one.
				if (Math.toDegrees(pp.peak.altitude) >= 30) {
					altitude.setBackgroundColor(AppUtil.getColor(this, R.color.color57));
				}
				tl.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

				row = (TableRow)getLayoutInflater().inflate(R.layout.row_prediction, null);
				((TextView)row.findViewById(R.id.time_title)).setText(getString(R.string.disappear));
				((TextView)row.findViewById(R.id.pass_time)).setText(timeFormat.format(pp.set.time));
				((TextView)row.findViewById(R.id.pass_direction)).setText(String.format(Locale.US, "%s(%d)", getDirectionName(pp.set.azimuth), (int)Math.toDegrees(pp.set.azimuth)));
				((TextView)row.findViewById(R.id.pass_altitude)).setText(String.format(Locale.US, "%d", (int)Math.toDegrees(pp.set.altitude)));
				tl.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/**
	 * Fills the coordinate fields from the device location. Without the fine-location permission,
	 * this call only asks for it and does nothing else. The grant merely sets
	 * hasLocationPermission, so the user has to tap again. The last known location is tried first.
	 * If it is null, the location settings are checked and then live updates are requested until
	 * the first result arrives.
	 */
	public void requestLocation() {
		try {
			checkLocationPermission();
			if (hasLocationPermission) {
				locationClient = LocationServices.getFusedLocationProviderClient(this);
				// The progress bar stays visible until a success or failure path hides it.
				findViewById(R.id.progress_Bar).setVisibility(View.VISIBLE);
				locationClient.getLastLocation()
				.addOnSuccessListener(this, new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						DebugLog.log("onSuccess");
						if (location != null) {
							((EditText)findViewById(R.id.longEdit)).setText(String.valueOf(location.getLongitude()));
							((EditText)findViewById(R.id.latiEdit)).setText(String.valueOf(location.getLatitude()));
							findViewById(R.id.progress_Bar).setVisibility(View.GONE);
						}
						else {
							DebugLog.log("fail to get GPS location");
							// The callback and the request are created once and reused on later
							// taps.
							if (locationCallback == null) {
								locationCallback = new LocationCallback() {
									@Override
									public void onLocationResult(LocationResult locationResult) {
										DebugLog.log("onLocationResult");
										// A null result ends the attempt with the same message as
										// a failed last-location lookup.
										if (locationResult == null) {
											findViewById(R.id.progress_Bar).setVisibility(View.GONE);
											new AlertDialog.Builder(PlaceActivity.this).setNegativeButton(R.string.ok, null).
												setMessage(getString(R.string.gps_location_fail)).
												show();
											return;
										}
										Location location = locationResult.getLastLocation();
										((EditText)findViewById(R.id.longEdit)).setText(String.valueOf(location.getLongitude()));
										((EditText)findViewById(R.id.latiEdit)).setText(String.valueOf(location.getLatitude()));
										findViewById(R.id.progress_Bar).setVisibility(View.GONE);
										// Only one fix is needed, so the callback unregisters
										// itself after the first result.
										locationClient.removeLocationUpdates(locationCallback);
									}
								};
							}
							if (locationRequest == null) {
								locationRequest = LocationRequest.create();
								locationRequest.setInterval(10000L);
								locationRequest.setFastestInterval(5000L);
								locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
							}

							// Updates are requested only if the device's location settings satisfy
							// the request. Otherwise a dialog is shown and the progress bar is
							// hidden.
							LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
								.addLocationRequest(locationRequest);
							Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(PlaceActivity.this)
								.checkLocationSettings(builder.build());
							task.addOnSuccessListener(PlaceActivity.this, new OnSuccessListener<LocationSettingsResponse>() {
								@Override
								public void onSuccess(LocationSettingsResponse answer) {
									locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
								}
							});
							task.addOnFailureListener(PlaceActivity.this, new OnFailureListener() {
								@Override
								public void onFailure(Exception e) {
									DebugLog.log("onFailure" + e.toString());
									new AlertDialog.Builder(PlaceActivity.this).setNegativeButton(R.string.ok, null).
										setMessage(getString(R.string.gps_location_fail2)).
										show();
									findViewById(R.id.progress_Bar).setVisibility(View.GONE);
								}
							});
						}
					}
				})
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						DebugLog.log("onFailure");
						DebugLog.log("fail to get GPS location");
						findViewById(R.id.progress_Bar).setVisibility(View.GONE);
						new AlertDialog.Builder(PlaceActivity.this).setNegativeButton(R.string.ok, null).
							setMessage(getString(R.string.gps_location_fail)).
							show();
					}
				});
			}
		}
		catch (SecurityException e) {
		}
	}

	/**
	 * Returns tv2 for a null tv1 or one without a digit, such as an empty field or a lone sign or
	 * decimal point.
	 */
	public String defaultIfEmpty(String tv1, String tv2) {
		if (tv1 == null || !tv1.matches(".*\\d.*")) {
			return(tv2);
		}
		else {
			return(tv1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.log("PlaceActivity onCreate");
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView to take effect.
		if (storage.getNightMode()) {
			setTheme(R.style.AppTheme_NightMode);
		}

		setContentView(R.layout.activity_place);

		// System insets are applied as margins on the content view; see applyInsetsMargins.
		ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (v, windowInsets) -> {
			return applyInsetsMargins(v, windowInsets);
		});

		if (Build.VERSION.SDK_INT >= 30) {
			WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!AppUtil.isDarkMode(this));
		}

		uiHandler = new Handler(Looper.getMainLooper());
		// banner ads
		int adCompany = storage.AdCompany;
		if (adCompany == Storage.ADCOMPANY_ADMOB) {
			AdSize adSize;
			adSize = AppUtil.getAdSize(this);
			String adunit = AppUtil.getAdUnitId(this, storage.getAdUnitId());
			addAdMobBanner(this, adunit, adSize);
		}
		else if (adCompany == Storage.ADCOMPANY_UNITYADS) {
			addUnityBanner(getString(R.string.banner_ad_unit_id));
		}

		ScreenView sv = (ScreenView)findViewById(R.id.dialog_paint_info);
		sv.setScreenId("Setting");

		LinearLayout adsLayout = (LinearLayout)findViewById(R.id.ads_layout);
		adsLayout.removeAllViews();
		// Keys are built with Locale.US, so the index is formatted the same way in every UI
		// language. Disabled entries add no row, and with no rows left the section is hidden.
		for (int i = 0; i < storage.mAdsNum; i++) {
			LinearLayout childLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.row_advertisement, null);
			Locale locale = Locale.US;
			String ads_enable = String.format(locale, "ads_enable_%d", i);
			if (storage.mAdsEnable.get(ads_enable)) {
				String ads_title_key = String.format(locale, "ads_title_%d", i);
				((TextView)childLayout.findViewById(R.id.ads_title)).setText(storage.mAdsTitle.get(ads_title_key));
				String ads_url_key = String.format(locale, "ads_url_%d", i);
				final String adUrl = storage.mAdsUrl.get(ads_url_key);
				childLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(adUrl));
						try {
							startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				adsLayout.addView(childLayout, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		if (adsLayout.getChildCount() == 0) {
			adsLayout.setVisibility(View.GONE);
		}
		else {
			adsLayout.setVisibility(View.VISIBLE);
		}

		// textColors is taken from the version label here. It must be set before loadPreferences,
		// which uses it to restore the colour of enabled labels.
		textColors = ((TextView)findViewById(R.id.version)).getTextColors();
		((Switch)findViewById(R.id.nightmode_switch)).setTextColor(textColors);
		Switch mBigFontSize = (Switch)findViewById(R.id.bigfontsize_switch);
		mBigFontSize.setTextColor(textColors);
		((Switch)findViewById(R.id.sensor_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.sleepMode_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.dateTimeSwitch)).setTextColor(textColors);
		((Switch)findViewById(R.id.cardinalPoints_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.crosshair_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.aa_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.radec_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.belowhorizon_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.constellation_line_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.constellation_name_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.starname_switch)).setTextColor(textColors);
		final Switch sIAU = (Switch)findViewById(R.id.IAUName_switch);
		sIAU.setTextColor(textColors);
		((Switch)findViewById(R.id.ecliptic_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.equator_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.galacticEquator_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.messier_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.ISS_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.CSS_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.pole_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.navi_star_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.language_switch)).setTextColor(textColors);
		final Switch magSensor = (Switch)findViewById(R.id.magSensor_switch);
		magSensor.setTextColor(textColors);
		Switch mUtc = (Switch)findViewById(R.id.utc_switch);
		mUtc.setTextColor(textColors);

		// Runs before the listeners below are attached, so restoring the switch states triggers
		// none of them. This includes the night-mode restart.
		loadPreferences();

		findViewById(R.id.progress_Bar).setVisibility(View.GONE);

		if (storage.getDisableSleepMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		Button the1Btn = (Button)findViewById(R.id.save_coordinates_button);
		the1Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Coordinates and direction are entered in degrees and stored in radians. Empty
				// fields count as 0.
				TextView tv = (EditText)findViewById(R.id.longEdit);
				String str = defaultIfEmpty(tv.getText().toString(), "0");
				double longitude = Double.parseDouble(str);
				storage.setLongitude(Math.toRadians(longitude));
				tv = (EditText)findViewById(R.id.latiEdit);
				str = defaultIfEmpty(tv.getText().toString(), "0");
				double latitude = Double.parseDouble(str);

				latitude = Math.toRadians(latitude);
				storage.setLatitude(latitude);
				storage.setSinLatitude(Math.sin(latitude));
				storage.setCosLatitude(Math.cos(latitude));
				tv = (EditText)findViewById(R.id.directionEdit);
				str = defaultIfEmpty(tv.getText().toString(), "0");
				double direction = Double.parseDouble(str);
				storage.setCorrectDirection(Math.toRadians(direction));

				// Magnetic declination for the new place, at sea level and at storage's calendar
				// time, converted from degrees to radians.
				GeomagneticField geomagnetic = new GeomagneticField(
						(float)Math.toDegrees(storage.getLatitude()),
						(float)Math.toDegrees(storage.getLongitude()), 0.0f, storage.getCalendar().getTimeInMillis());
				storage.setDeclination(Math.toRadians(geomagnetic.getDeclination()));
				Toast.makeText(PlaceActivity.this, getResources().getString(
						R.string.apply_coordinates_toast_label), Toast.LENGTH_LONG).show();
				// Pass predictions depend on the observer, so both satellites are predicted again
				// and their tables rebuilt for the new place.
				for (PassPredictor pp: storage.getSky().asteroids) {
					if ("NORAD25544".equals(pp.name) || "NORAD48274".equals(pp.name)) {
						if ("NORAD25544".equals(pp.name)) {
							storage.predictISS = pp.findPasses(storage.getLongitude(),
									storage.getLatitude(), storage.getSinLatitude(), storage.getCosLatitude());
						}
						else {
							storage.predictCSS = pp.findPasses(storage.getLongitude(),
									storage.getLatitude(), storage.getSinLatitude(), storage.getCosLatitude());
						}
						if ("NORAD25544".equals(pp.name)) {
							TableLayout tl2 = (TableLayout)findViewById(R.id.ISS_Table);
							fillPredictionTable(tl2, storage.predictISS);
							if (storage.getISS()) {
								tl2.setVisibility(View.VISIBLE);
								tl2.invalidate();
							}
							else {
								tl2.setVisibility(View.GONE);
							}
						}
						else {
							TableLayout tl2 = (TableLayout)findViewById(R.id.CSS_Table);
							fillPredictionTable(tl2, storage.predictCSS);
							if (storage.getCSS()) {
								tl2.setVisibility(View.VISIBLE);
								tl2.invalidate();
							}
							else {
								tl2.setVisibility(View.GONE);
							}
						}
					}
				}
				updateDisplay();
			}
		});

		Button the2Btn = (Button)findViewById(R.id.get_coordinates_button);
		the2Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled for 800 ms to absorb repeated taps.
				v.setEnabled(false);
				Handler ha = new Handler(Looper.getMainLooper());
				ha.postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				}, 800);
				requestLocation();
			}
		});

		Button the3Btn = (Button)findViewById(R.id.googleMap_button);
		the3Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled for 800 ms so that a double tap does not open two map dialogs.
				v.setEnabled(false);
				Handler ha2 = new Handler(Looper.getMainLooper());
				ha2.postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				}, 800);
				showMapDialog();
			}
		});

		LinearLayout the4Btn = (LinearLayout)findViewById(R.id.solar_system_params_button);
		the4Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PlaceActivity.this, SolarSystemActivity.class);
				// apply() updates the in-memory preferences at once, so dateTime and calendar are
				// current when the next activity starts.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dateTime", storage.getDateTime());
				editor.putLong("calendar", storage.getCalendar().getTimeInMillis());
				editor.apply();
				startActivityForResult(i, 1);
			}
		});

		LinearLayout the5Btn = (LinearLayout)findViewById(R.id.moon_calendar_button);
		the5Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PlaceActivity.this, MoonCalendarActivity.class);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dateTime", storage.getDateTime());
				editor.putLong("calendar", storage.getCalendar().getTimeInMillis());
				editor.apply();
				startActivityForResult(i, 1);
			}
		});

		LinearLayout the6Btn = (LinearLayout)findViewById(R.id.darksky_button);
		the6Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PlaceActivity.this, DarkSkyActivity.class);
				startActivityForResult(i, 1);
			}
		});

		LinearLayout obj_mirror = (LinearLayout)findViewById(R.id.obj_mirror_button);
		obj_mirror.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String packageName = getResources().getString(R.string.obj_mirror_package_name);
				String activityName = getResources().getString(R.string.obj_mirror_activity_name);
				PackageManager pm = getPackageManager();
				Intent intent = pm.getLaunchIntentForPackage(packageName);
				// If the package is installed, an explicit intent to its activity carries latitude
				// and longitude in radians, the unit storage holds. Otherwise its store page is
				// opened. A failing startActivity is caught and only printed.
				if (intent != null) {
					intent = new Intent();
					intent.setClassName(packageName, activityName);
					intent.putExtra("latitude", storage.getLatitude());
					intent.putExtra("longitude", storage.getLongitude());
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
				}
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		LinearLayout the8Btn = (LinearLayout)findViewById(R.id.rateApp_button);
		the8Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateApp();
			}
		});

		LinearLayout the9Btn = (LinearLayout)findViewById(R.id.review_button);
		the9Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});

		LinearLayout the10Btn = (LinearLayout)findViewById(R.id.help_button);
		the10Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.appUrl2));
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});

		SeekBar vm2Sb = (SeekBar)findViewById(R.id.vm_seekbar);
		vm2Sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// progress / 10 + 1 maps the seek bar back to VM, so progress 40 gives 5.0 and
				// each step is 0.1.
				int tm = vm2Sb.getProgress();
				storage.setVM((double)tm / 10.0 + 1.0);
				((TextView)findViewById(R.id.vm_text)).setText(String.format("%.1f", storage.getVM()));
			}
		});

		Switch nms = (Switch)findViewById(R.id.nightmode_switch);
		nms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setNightMode(true);
				}
				else {
					storage.setNightMode(false);
				}
				// restart so that the theme is applied
				Intent i3 = new Intent(PlaceActivity.this, MainActivity.class);
				startActivity(i3);
				finish();
			}
		});

		Switch bfs = (Switch)findViewById(R.id.bigfontsize_switch);
		bfs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setBigFontSize(true);
				}
				else {
					storage.setBigFontSize(false);
				}
			}
		});

		Switch chs = (Switch)findViewById(R.id.crosshair_switch);
		chs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setCrossHair(true);
				}
				else {
					storage.setCrossHair(false);
				}
			}
		});

		Switch aas = (Switch)findViewById(R.id.aa_switch);
		aas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setAltitudeAzimuth(true);
				}
				else {
					storage.setAltitudeAzimuth(false);
				}
			}
		});

		Switch raDec = (Switch)findViewById(R.id.radec_switch);
		raDec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setRaDec(true);
				}
				else {
					storage.setRaDec(false);
				}
			}
		});

		Switch bhs = (Switch)findViewById(R.id.belowhorizon_switch);
		bhs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setBelowHorizon(true);
				}
				else {
					storage.setBelowHorizon(false);
				}
			}
		});

		Switch cons1 = (Switch)findViewById(R.id.constellation_line_switch);
		cons1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setConstellationLine(true);
				}
				else {
					storage.setConstellationLine(false);
				}
			}
		});

		Switch cons2 = (Switch)findViewById(R.id.constellation_name_switch);
		cons2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setConstellationName(true);
				}
				else {
					storage.setConstellationName(false);
				}
			}
		});

		Switch sns = (Switch)findViewById(R.id.starname_switch);
		sns.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setStarName(true);
				}
				else {
					storage.setStarName(false);
				}
			}
		});

		sIAU.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setIAUName(true);
				}
				else {
					storage.setIAUName(false);
				}
			}
		});

		Switch s2 = (Switch)findViewById(R.id.ecliptic_switch);
		s2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setEcliptic(true);
				}
				else {
					storage.setEcliptic(false);
				}
			}
		});

		Switch s3 = (Switch)findViewById(R.id.equator_switch);
		s3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setEquator(true);
				}
				else {
					storage.setEquator(false);
				}
			}
		});

		Switch s4 = (Switch)findViewById(R.id.galacticEquator_switch);
		s4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setGalacticEquator(true);
				}
				else {
					storage.setGalacticEquator(false);
				}
			}
		});

		Switch s7 = (Switch)findViewById(R.id.cardinalPoints_switch);
		s7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setCardinalPoints(true);
				}
				else {
					storage.setCardinalPoints(false);
				}
			}
		});

		Switch s5 = (Switch)findViewById(R.id.sleepMode_switch);
		s5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setDisableSleepMode(true);
					// The keep-screen-on flag follows the switch at once. onPause and onResume
					// also clear and set it.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else {
					storage.setDisableSleepMode(false);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});

		Switch s6 = (Switch)findViewById(R.id.messier_switch);
		s6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setMessier(true);
				}
				else {
					storage.setMessier(false);
				}
			}
		});

		Switch s8 = (Switch)findViewById(R.id.ISS_switch);
		s8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				View table = (TableLayout)findViewById(R.id.ISS_Table);
				if (isChecked) {
					storage.setISS(true);
				}
				else {
					storage.setISS(false);
				}
				if (storage.getISS()) {
					table.setVisibility(View.VISIBLE);
				}
				else {
					table.setVisibility(View.GONE);
				}
			}
		});

		Switch s9 = (Switch)findViewById(R.id.CSS_switch);
		s9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				View table = (TableLayout)findViewById(R.id.CSS_Table);
				if (isChecked) {
					storage.setCSS(true);
				}
				else {
					storage.setCSS(false);
				}
				if (storage.getCSS()) {
					table.setVisibility(View.VISIBLE);
				}
				else {
					table.setVisibility(View.GONE);
				}
			}
		});

		Switch s10 = (Switch)findViewById(R.id.pole_switch);
		s10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setPole(true);
				}
				else {
					storage.setPole(false);
				}
			}
		});

		Switch s11 = (Switch)findViewById(R.id.navi_star_switch);
		s11.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setNavigationalStars(true);
				}
				else {
					storage.setNavigationalStars(false);
				}
			}
		});

		Switch s12 = (Switch)findViewById(R.id.utc_switch);
		s12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setUseUTC(true);
					storage.setTimeZone(TimeZone.getTimeZone("GMT+0"));
				}
				else {
					storage.setUseUTC(false);
					storage.setTimeZone(TimeZone.getDefault());
				}
				// Switching zones changes every formatted time. So the sun and moon times, both
				// pass tables and any preset date and time are redrawn.
				updateDisplay();
				TableLayout issTable = (TableLayout)findViewById(R.id.ISS_Table);
				fillPredictionTable(issTable, storage.predictISS);
				TableLayout cssTable = (TableLayout)findViewById(R.id.CSS_Table);
				fillPredictionTable(cssTable, storage.predictCSS);
				if (storage.getISS()) {
					issTable.setVisibility(View.VISIBLE);
				}
				else {
					issTable.setVisibility(View.GONE);
				}
				if (storage.getCSS()) {
					cssTable.setVisibility(View.VISIBLE);
				}
				else {
					cssTable.setVisibility(View.GONE);
				}

				if (storage.getDateTime()) {
					Calendar now = storage.getCalendar();
					Date dd = now.getTime();
					DateFormat dfd = DateFormat.getDateInstance(DateFormat.FULL);
					dfd.setTimeZone(storage.getTimeZone());
					TextView dtv = (TextView)findViewById(R.id.date);
					dtv.setText(dfd.format(dd));
					dtv.invalidate();
					DateFormat dft = DateFormat.getTimeInstance(DateFormat.SHORT);
					dft.setTimeZone(storage.getTimeZone());
					TextView ttv = (TextView)findViewById(R.id.time);
					ttv.setText(dft.format(dd));
					ttv.invalidate();
				}
			}
		});

		magSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					storage.setMagneticSensorAccuracy(true);
				}
				else {
					storage.setMagneticSensorAccuracy(false);
				}
			}
		});

		Switch s13 = (Switch)findViewById(R.id.language_switch);
		s13.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final LinearLayout languageChooser = (LinearLayout)findViewById(R.id.language_chooser);
				final Handler handler = new Handler(Looper.getMainLooper());
				if (isChecked) {
					// Enabling a language turns IAU names off, keeping the two options exclusive.
					if (storage.getIAUName()) {
						storage.setIAUName(false);
						sIAU.setChecked(storage.getIAUName());
					}
					storage.setEnableLanguage(true);
					languageChooser.setEnabled(true);
					((TextView)findViewById(R.id.languageLabel)).setTextColor(textColors);
					((TextView)findViewById(R.id.language)).setTextColor(textColors);
					((TextView)findViewById(R.id.language)).setText(storage.getLanguageString());
					storage.setRTL(isRtlLanguage(PlaceActivity.this));
					findViewById(R.id.progress_Bar).setVisibility(View.VISIBLE);
					// Localizing runs off the main thread. The progress bar is hidden through a
					// main-looper handler, because views may only be touched on that thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							storage.getSky().localize(PlaceActivity.this, storage.getLocale());
							handler.post(new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.progress_Bar).setVisibility(View.GONE);
								}
							});
						}
					}).start();
				}
				else {
					storage.setEnableLanguage(false);
					languageChooser.setEnabled(false);
					int color = AppUtil.getColor(PlaceActivity.this, R.color.color09);
					if (storage.getNightMode()) {
						color = AppUtil.toNightColor(color);
					}
					((TextView)findViewById(R.id.languageLabel)).setTextColor(color);
					((TextView)findViewById(R.id.language)).setTextColor(color);
					((TextView)findViewById(R.id.language)).setText("");
					storage.setRTL(isRtlLanguage(PlaceActivity.this));
					findViewById(R.id.progress_Bar).setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						@Override
						public void run() {
							storage.getSky().localize(PlaceActivity.this, Locale.getDefault());
							handler.post(new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.progress_Bar).setVisibility(View.GONE);
								}
							});
						}
					}).start();
				}
			}
		});

		LinearLayout the13Btn = (LinearLayout)findViewById(R.id.language_chooser);
		the13Btn.setOnClickListener(new LanguageDialogClickListener(this, sIAU));

		Switch s1 = (Switch)findViewById(R.id.dateTimeSwitch);
		s1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				View the4Btn = (LinearLayout)findViewById(R.id.dateLayout);
				View the5Btn = (LinearLayout)findViewById(R.id.timeLayout);
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
				dateFormat.setTimeZone(storage.getTimeZone());
				DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
				timeFormat.setTimeZone(storage.getTimeZone());
				// Turning the preset on starts it from the current moment, stops the ticking clock
				// and clears the day and second offsets. Turning it off restarts the clock.
				if (isChecked) {
					storage.setDateTime(true);
					the4Btn.setEnabled(true);
					the5Btn.setEnabled(true);
					((TextView)findViewById(R.id.dateLabel)).setTextColor(textColors);
					((TextView)findViewById(R.id.date)).setTextColor(textColors);
					((TextView)findViewById(R.id.timeLabel)).setTextColor(textColors);
					((TextView)findViewById(R.id.time)).setTextColor(textColors);
					Calendar timeG = Calendar.getInstance();
					storage.setCalendar(timeG);
					((TextView)findViewById(R.id.date)).setText(dateFormat.format(timeG.getTime()));
					((TextView)findViewById(R.id.time)).setText(timeFormat.format(timeG.getTime()));
					mainHandler.removeCallbacks(clockUpdater);
					storage.setOffsetDays(0);
					storage.setOffsetSeconds(0);
				}
				else {
					storage.setDateTime(false);
					the4Btn.setEnabled(false);
					the5Btn.setEnabled(false);
					int color = AppUtil.getColor(PlaceActivity.this, R.color.color09);
					if (storage.getNightMode()) {
						color = AppUtil.toNightColor(color);
					}
					((TextView)findViewById(R.id.dateLabel)).setTextColor(color);
					((TextView)findViewById(R.id.date)).setTextColor(color);
					((TextView)findViewById(R.id.timeLabel)).setTextColor(color);
					((TextView)findViewById(R.id.time)).setTextColor(color);
					Calendar timeG = Calendar.getInstance();
					storage.setCalendar(timeG);
					((TextView)findViewById(R.id.date)).setText(dateFormat.format(timeG.getTime()));
					((TextView)findViewById(R.id.time)).setText(timeFormat.format(timeG.getTime()));
					// Starts a new clock chain. onPause removes it.
					mainHandler.post(clockUpdater);
				}
				updateDisplay();
			}
		});

		LinearLayout the12Btn = (LinearLayout)findViewById(R.id.dateLayout);
		the12Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = storage.getCalendar();
				// The pickers show and set the fields in storage's time zone, like the labels.
				c.setTimeZone(storage.getTimeZone());
				final int year = c.get(Calendar.YEAR);
				final int month = c.get(Calendar.MONTH);
				final int day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int d = PlaceActivity.this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				int style;
				if (d == Configuration.UI_MODE_NIGHT_NO && !storage.getNightMode()) {
					style = AlertDialog.THEME_HOLO_LIGHT;
				}
				else {
					style = AlertDialog.THEME_HOLO_DARK;
				}
				DatePickerDialog datDate = new DatePickerDialog(PlaceActivity.this,
						style,
						new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int m, int day) {
						// ignore the callback fired when the dialog is cancelled
						if (!view.isShown()) {
							return;
						}

						Calendar cc = storage.getCalendar();
						cc.setTimeZone(storage.getTimeZone());
						// Only the date changes. The hour and minute are kept and the seconds are
						// zeroed.
						cc.set(year, m, day, cc.get(Calendar.HOUR_OF_DAY), cc.get(Calendar.MINUTE), 0);
						DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
						dateFormat.setTimeZone(storage.getTimeZone());
						TextView date = (TextView)findViewById(R.id.date);
						date.setText(dateFormat.format(cc.getTime()));
						storage.setCalendar(cc);
						updateDisplay();
					}
				}, year, month, day);
				DatePicker dp = datDate.getDatePicker();
				Calendar calendar = Calendar.getInstance();
				calendar.set(2099, 11, 31);
				dp.setMaxDate(calendar.getTimeInMillis());
				Calendar calendar0 = Calendar.getInstance();
				calendar0.set(1900, 0, 1);
				dp.setMinDate(calendar0.getTimeInMillis());
				datDate.updateDate(year, month, day);
				datDate.show();
				// Opening the picker already clears the offsets, even if the dialog is then
				// cancelled.
				storage.setOffsetDays(0);
				storage.setOffsetSeconds(0);
			}
		});

		LinearLayout the11Btn = (LinearLayout)findViewById(R.id.timeLayout);
		the11Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = storage.getCalendar();
				c.setTimeZone(storage.getTimeZone());
				final int year = c.get(Calendar.YEAR);
				final int month = c.get(Calendar.MONTH);
				final int day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int d = PlaceActivity.this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				int style;
				if (d == Configuration.UI_MODE_NIGHT_NO && !storage.getNightMode()) {
					style = AlertDialog.THEME_HOLO_LIGHT;
				} else {
					style = AlertDialog.THEME_HOLO_DARK;
				}
				TimePickerDialog datTime = new TimePickerDialog(PlaceActivity.this,
						style,
						new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						Calendar cc = storage.getCalendar();
						cc.setTimeZone(storage.getTimeZone());
						// Only the hour and minute change, and the seconds are zeroed. The dialog
						// uses a 24-hour view, set by the last constructor argument.
						cc.set(cc.get(Calendar.YEAR), cc.get(Calendar.MONTH), cc.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);
						DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
						timeFormat.setTimeZone(storage.getTimeZone());
						TextView time = (TextView)findViewById(R.id.time);
						time.setText(timeFormat.format(cc.getTime()));
						storage.setCalendar(cc);
						updateDisplay();
					}
				}, hour, min, true);
				datTime.show();
				// As with the date picker, opening the dialog clears the offsets.
				storage.setOffsetDays(0);
				storage.setOffsetSeconds(0);
			}
		});

		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		lightSensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Events of other sensor types are ignored. values[0] is the illuminance in lux.
				if (event.sensor.getType() != Sensor.TYPE_LIGHT) { return; }
				lightLevel = event.values[0];
				DebugLog.log("lux: " + lightLevel);
				ScreenView sv = (ScreenView)findViewById(R.id.dialog_paint_info);
				// hide the panel in a dark environment while night mode is on
				if (storage.getNightMode() && lightLevel <= 10) {
					// panelVisible remembers the last state, so visibility changes only on a
					// transition.
					if (panelVisible) {
						findViewById(R.id.dialog_paint_info).setVisibility(View.INVISIBLE);
						panelVisible = false;
					}
				}
				else {
					if (!panelVisible) {
						findViewById(R.id.dialog_paint_info).setVisibility(View.VISIBLE);
						panelVisible = true;
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		// The ping runs off the main thread, on its own looper thread, which ends once it has run.
		// If it fails, the IAU switch is hidden through uiHandler on the main thread.
		HandlerThread thread = new HandlerThread("ping");
		thread.start();
		Handler handler2 = new Handler(thread.getLooper());
		handler2.post(new Runnable() {
			@Override
			public void run() {
				if (!AppUtil.ping()) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							sIAU.setVisibility(View.GONE);
						}
					});
				}
			}
		});
		thread.quitSafely();

		updateDisplay();
	}

	/**
	 * Saves the settings and releases what onResume starts: the clock chain, the keep-screen-on
	 * flag and the light sensor listener.
	 */
	@Override
	protected void onPause() {
		DebugLog.log("PlaceActivity onPause");
		super.onPause();
		savePreferences();
		// Remove the clock updater callback
		mainHandler.removeCallbacks(clockUpdater);
		if (storage.getDisableSleepMode()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		sensorManager.unregisterListener(lightSensorListener);
	}

	/**
	 * A fix still awaited when the screen closes is no longer asked for.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationCallback != null) {
			locationClient.removeLocationUpdates(locationCallback);
		}
	}

	/**
	 * A grant only updates hasLocationPermission. No location request is retried from here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// A case label needs a constant, which permissionRequestCode is because it is final
			// with a literal initializer.
			case permissionRequestCode:
				for (int i = 0; i < permissions.length; i++) {
					String permission = permissions[i];
					int grant = grantResults[i];
					switch (permission) {
						case Manifest.permission.ACCESS_FINE_LOCATION:
							if (grant == PackageManager.PERMISSION_GRANTED) {
								hasLocationPermission = true;
							}
							else {
								hasLocationPermission = false;
							}
							break;
					}
				}
				break;
		}
	}

	/**
	 * loadPreferences runs before the clock is posted, because it decides whether the preset time
	 * is on. Every addition here needs a matching release in onPause.
	 */
	@Override
	protected void onResume() {
		DebugLog.log("PlaceActivity onResume");
		super.onResume();
		loadPreferences();
		// Start the clock updater if not using preset time
		if (!storage.getDateTime()) {
			mainHandler.post(clockUpdater);
		}
		if (storage.getDisableSleepMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		sensorManager.registerListener(lightSensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onStart() {
		DebugLog.log("PlaceActivity onStart");
		super.onStart();
	}

	/**
	 * The map dialog is dismissed when the activity stops. The next tap builds a new one around
	 * the same map view.
	 */
	@Override
	protected void onStop() {
		DebugLog.log("PlaceActivity onStop");
		super.onStop();
		if (mapDialog != null) {
			mapDialog.dismiss();
			mapDialog = null;
		}
	}

	/**
	 * Asks only for permissions not yet granted. The answer arrives later in
	 * onRequestPermissionsResult, so hasLocationPermission stays false for the current call.
	 */
	public void checkLocationPermission() {
		ArrayList<String> needPermissionList = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			hasLocationPermission = true;
		}
		else {
			hasLocationPermission = false;
			needPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (needPermissionList.size() > 0) {
			String[] permissions = new String[needPermissionList.size()];
			needPermissionList.toArray(permissions);
			ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
		}
	}

	/**
	 * Opens a mail composer addressed to developer_email. The body holds the app version, device
	 * maker and model, screen height, width and density, OS release and SDK level, and language
	 * and country.
	 */
	public void sendFeedback() {
		String versionName = AppUtil.getVersionName(this);
		AppUtil.getAppPackageName(this);
		int versionCode = AppUtil.getVersionCode(PlaceActivity.this);
		int displayHeight = getResources().getDisplayMetrics().heightPixels;
		int displayWidth = getResources().getDisplayMetrics().widthPixels;
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		java.util.Locale defaultLocale = AppUtil.getLocale(this);
		String language = defaultLocale.getLanguage();
		String languageName = defaultLocale.getDisplayLanguage();
		String country = defaultLocale.getCountry();
		String message1 = getString(R.string.message);
		String message2 = getString(R.string.message2);
		String message方 = message1 + message2;
		String message3 = versionName + " / " + versionCode + "\n";
		String message4 = Build.MANUFACTURER + " / " + Build.MODEL + " / ";
		String message5 = Integer.toString(displayHeight) + " / " + Integer.toString(displayWidth) +
				" / " + Integer.toString(densityDpi) + "\n";
		String message6 = Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT + " / ";
		String message7 = language + " / " + country + "\n";

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		String uriText = "mailto:";
		Uri uri = Uri.parse(uriText);
		intent.setData(uri);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.developer_email) });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback:" + versionName);
		intent.putExtra(Intent.EXTRA_TEXT, message方 + message3 + message4 +
				message5 + message6 + message7);
		startActivity(intent);
	}

	/**
	 * Keys must match loadPreferences exactly, including "longtitude". commit() writes
	 * synchronously, so the values are stored before onPause returns.
	 */
	public void savePreferences() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("longtitude", Double.doubleToRawLongBits(storage.getLongitude()));
		editor.putLong("latitude", Double.doubleToRawLongBits(storage.getLatitude()));
		editor.putLong("correctdirection", Double.doubleToRawLongBits(storage.getCorrectDirection()));
		editor.putBoolean("dateTime", storage.getDateTime());
		editor.putLong("calendar", storage.getCalendar().getTimeInMillis());
		editor.putBoolean("mUseUTC", storage.getUseUTC());
		editor.putLong("VM", Double.doubleToRawLongBits(storage.getVM()));
		editor.putBoolean("nightMode", storage.getNightMode());
		editor.putBoolean("bigFontSize", storage.getBigFontSize());
		editor.putBoolean("crosshair", storage.getCrossHair());
		editor.putBoolean("altitude_azimuth", storage.getAltitudeAzimuth());
		editor.putBoolean("ra_dec", storage.getRaDec());
		editor.putBoolean("belowhorizon", storage.getBelowHorizon());
		editor.putBoolean("constellation_line", storage.getConstellationLine());
		editor.putBoolean("constellation_name", storage.getConstellationName());
		editor.putBoolean("star_name", storage.getStarName());
		editor.putBoolean("mIAU_name", storage.getIAUName());
		editor.putBoolean("mEcliptic", storage.getEcliptic());
		editor.putBoolean("mEquator", storage.getEquator());
		editor.putBoolean("mGalacticEquator", storage.getGalacticEquator());
		editor.putBoolean("mCardinalPoints", storage.getCardinalPoints());
		editor.putBoolean("mDisableSleepMode", storage.getDisableSleepMode());
		editor.putBoolean("mMessier", storage.getMessier());
		editor.putBoolean("mISS", storage.getISS());
		editor.putBoolean("mCSS", storage.getCSS());
		editor.putBoolean("mPole", storage.getPole());
		editor.putBoolean("mNavigationalStars", storage.getNavigationalStars());
		editor.putBoolean("mEnableLanguage", storage.getEnableLanguage());
		String s = gson.toJson(storage.getLocale());
		editor.putString("mLocale", s);
		editor.putString("mLanguageString", storage.getLanguageString());
		editor.putBoolean("mMagneticSensorAccuracy", storage.getMagneticSensorAccuracy());
		editor.commit();
	}

	// refreshes the shown date and time every 100 ms while the current time is used
	final Runnable clockUpdater = new Runnable() {
		@Override
		public void run() {
			// The chain ends by itself once the preset time is turned on, and reposts every 100 ms
			// otherwise. Each post starts an independent chain, so a new post must follow
			// removeCallbacks or the labels would update twice per period.
			if (!storage.getDateTime()) {
				Calendar date = Calendar.getInstance();
				date.getTimeInMillis();
				// Update the date
				TextView dateTxt = (TextView)findViewById(R.id.date);
				if (dateTxt != null) {
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
					dateFormat.setTimeZone(storage.getTimeZone());
					dateTxt.setText(dateFormat.format(date.getTime()));
					dateTxt.invalidate();
				}
				// Update the time
				TextView timeTxt = (TextView)findViewById(R.id.time);
				if (timeTxt != null) {
					DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
					timeFormat.setTimeZone(storage.getTimeZone());
					timeTxt.setText(timeFormat.format(date.getTime()));
					timeTxt.invalidate();
				}
				mainHandler.postDelayed(this, 100);
			}
		}
	};

	public void applyLanguage(String language, Locale locale) {
		storage.setLanguageString(language);
		storage.setLocale(locale);
		storage.setRTL(isRtlLanguage(PlaceActivity.this));
		storage.getSky().localize(PlaceActivity.this, storage.getLocale());
		((TextView)findViewById(R.id.language)).setText(language);
	}

	/**
	 * The map view is inflated once and reused. A view can have only one parent, so it is detached
	 * from any previous dialog before setView. Each way of closing this dialog detaches it again.
	 */
	public void showMapDialog() {
		if (mapView == null) {
			mapView = LayoutInflater.from(PlaceActivity.this).inflate(R.layout.dialog_mapview, null);
		}
		if ((mapView != null) && (mapView.getParent() != null)) {
			((ViewGroup)mapView.getParent()).removeView(mapView);
		}

		// show Google Map View Dialog
		mapDialog = new AlertDialog.Builder(PlaceActivity.this)
		.setView(mapView)
		.setPositiveButton(R.string.dialog_map_select, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// On select, the camera target, rounded to six decimals, goes into the edit
				// fields. Storage changes only when the save button is pressed.
				ViewGroup parent = ((ViewGroup)mapView.getParent());
				if (parent != null) {
					parent.removeView(mapView);
				}
				CameraPosition cp = map.getCameraPosition();
				double dLat = (double)Math.round(cp.target.latitude * 1000000);
				dLat /= 1000000;
				((EditText)findViewById(R.id.latiEdit)).setText(String.valueOf(dLat));
				double dLon = (double)Math.round(cp.target.longitude * 1000000);
				dLon /= 1000000;
				((EditText)findViewById(R.id.longEdit)).setText(String.valueOf(dLon));
			}
		})
		.setNegativeButton(R.string.dialog_map_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ViewGroup parent = ((ViewGroup)mapView.getParent());
				if (parent != null) {
					parent.removeView(mapView);
				}
			}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Back button was pressed, set state and return the Default Method Processing
					ViewGroup parent = ((ViewGroup)mapView.getParent());
					if (parent != null) {
						parent.removeView(mapView);
					}
					return false;
				case KeyEvent.KEYCODE_SEARCH:
					// Search button was pressed, set state and return the Default Method Processing
					ViewGroup parent2 = ((ViewGroup)mapView.getParent());
					if (parent2 != null) {
						parent2.removeView(mapView);
					}
					return false;
				default:
					// Another button was pressed, just ignore it
					return false;
				}
			}
		}).show();
		// The fragment is looked up after show(). getMapAsync then calls onMapReady, which centres
		// the map on the current field values.
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	/**
	 * Recomputes the sun and moon events and the moon phase for the current or preset instant and
	 * writes them to the views. A rise or set that stays null, because no crossing falls in that
	 * day, shows a placeholder.
	 */
	public void updateDisplay() {
		double lat = storage.getLatitude();
		double lng = storage.getLongitude();
		double sinLat = storage.getSinLatitude();
		double cosLat = storage.getCosLatitude();
		computeSunEvents(lat, lng, sinLat, cosLat);
		DebugLog.log("check1", "latitude " + Math.toDegrees(lat) + " longitude " + Math.toDegrees(lng));
		if (sunriseTime != null && sunsetTime != null) {
			DebugLog.log("check1", "sunrise " + sunriseTime.toString() + " sunset " + sunsetTime.toString());
		}
		computeMoonEvents(lat, lng, sinLat, cosLat);
		if (moonriseTime != null && moonsetTime != null) {
			DebugLog.log("check1", "moonrise " + moonriseTime.toString() + " moonset " + moonsetTime.toString());
		}
		((TextView)findViewById(R.id.timeZone)).setText("TimeZone " + storage.getTimeZone().getID());

		DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
		df.setTimeZone(storage.getTimeZone());
		Date d = new Date();
		if (storage.getDateTime()) {
			d = storage.getCalendar().getTime();
		}
		SkyModel sky = new SkyModel(this, 2);
		sky.earth.computePosition(d);
		double rx = -sky.earth.x;
		double ry = -sky.earth.y;
		double hebb = -sky.earth.z;
		double s2 = Math.sqrt(Math.pow(rx, 2) + Math.pow(ry, 2));

		// theta is the direction of the negated earth vector in the x-y plane. When that vector
		// points straight along +z, its plane direction is undefined, so theta is fixed at 0.
		double theta = Math.atan2(ry, rx);
		if (Math.atan2(hebb, s2) == Math.PI/2) {
			theta = 0.0;
		}

		// moon phase angle, kept within [0, 2*PI)
		sky.sun.computePosition(d, sky.earth);
		// Example: eclipticLongitude 0.5 and theta 6.0 give −5.5, and one 2π step brings it to
		// about 0.783. Values above 2π lose a single 2π, while the loop adds as many as needed for
		// negatives.
		double sunLam = sky.sun.eclipticLongitude - theta;
		if (sunLam > 2 * Math.PI) {
			sunLam -= 2 * Math.PI;
		}
		while (sunLam < 0) {
			sunLam += 2 * Math.PI;
		}
		MoonPhaseView mpv = (MoonPhaseView)findViewById(R.id.moonView);
		mpv.setBeta(sunLam);
		mpv.invalidate();

		// show date
		Calendar t1_cal = Calendar.getInstance(storage.getTimeZone());
		// The calendar carries storage's time zone, matching the formatters.
		t1_cal.setTime(d);
		((TextView)findViewById(R.id.test_date)).setText(df.format(t1_cal.getTime()));

		// show time
		DateFormat fmt = DateFormat.getTimeInstance(DateFormat.SHORT);
		fmt.setTimeZone(storage.getTimeZone());
		if (sunriseTime != null) {
			t1_cal.setTime(sunriseTime);
			((TextView)findViewById(R.id.sunrise_time)).setText(fmt.format(t1_cal.getTime()));
		}
		else {
			((TextView)findViewById(R.id.sunrise_time)).setText("\uff0d");
		}
		if (sunsetTime != null) {
			t1_cal.setTime(sunsetTime);
			((TextView)findViewById(R.id.sunset_time)).setText(fmt.format(t1_cal.getTime()));
		}
		else {
			((TextView)findViewById(R.id.sunset_time)).setText("\uff0d");
		}
		if (moonriseTime != null) {
			t1_cal.setTime(moonriseTime);
			((TextView)findViewById(R.id.moonrise_time)).setText(fmt.format(t1_cal.getTime()));
		}
		else {
			((TextView)findViewById(R.id.moonrise_time)).setText("\uff0d");
		}
		if (moonsetTime != null) {
			t1_cal.setTime(moonsetTime);
			((TextView)findViewById(R.id.moonset_time)).setText(fmt.format(t1_cal.getTime()));
		}
		else {
			((TextView)findViewById(R.id.moonset_time)).setText("\uff0d");
		}
	}
}
