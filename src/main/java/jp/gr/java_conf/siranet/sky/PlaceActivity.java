/*
 * Drives a screen of options: it copies stored settings from prefs into the shared storage object
 * and the widgets, writes each change back to storage, and saves everything to prefs when the
 * screen pauses. Coordinates come from the typed fields, from a fused location reading, or from a
 * map dialog whose camera center is copied back into the fields. updateDisplay finds the local
 * day's sun and moon rise and set times. It does this by recursively halving the day and bisecting
 * wherever the horizon-corrected altitude changes sign, then shows those times with a moon phase
 * angle. Pass tables for two named satellites are rebuilt by fillPredictionTable when coordinates
 * or the time zone change. A 100 ms clock updater, a light sensor listener and the keep-screen-on
 * flag live between onResume and onPause.
 */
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

/**
 * Options screen that also serves as the map callback and camera-idle listener for the map dialog.
 * Most option state lives in the inherited storage and prefs. The fields here hold UI state, the
 * location request machinery and the rise and set times from the last computation.
 */
public class PlaceActivity extends CustomActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

	/**
	 * Tracks whether dialog_paint_info is shown, so the light sensor listener calls setVisibility
	 * only on a transition rather than on every reading.
	 */
	private boolean panelVisible = true;
	private final int defaultMode = 1;
	final int defaultFlags = 1;
	private ColorStateList textColors;
	/**
	 * Main-looper handler that runs clockUpdater. onPause and the date-time switch remove the
	 * callback from this same handler, so posting it on any other handler would leave it running.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Map dialog content, inflated once in showMapDialog and then reused. It stays null until the
	 * first dialog, which is why onCameraIdle checks it before writing the center coordinates.
	 */
	private View mapView = null;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	protected final int permissionRequestCode = 100;
	/**
	 * Set by checkLocationPermission when fine location is already granted, and by
	 * onRequestPermissionsResult after the user answers. requestLocation proceeds only while it is
	 * true.
	 */
	private boolean hasLocationPermission;
	/**
	 * Assigned in onMapReady. onCameraIdle and the dialog's select button read its camera
	 * position.
	 */
	private GoogleMap map;
	private FusedLocationProviderClient locationClient;
	/**
	 * Created the first time getLastLocation yields null, then reused. It removes itself after one
	 * result, and onDestroy removes it as well if it is set.
	 */
	private LocationCallback locationCallback;
	private LocationRequest locationRequest;
	private SensorManager sensorManager = null;
	private SensorEventListener lightSensorListener = null;
	/**
	 * Latest ambient light reading in lux. It starts at 100, above the darkness threshold of 10,
	 * so nothing is hidden before the first reading arrives.
	 */
	private float lightLevel = 100;
	/**
	 * Last map dialog shown. onStop dismisses it and clears the reference.
	 */
	private AlertDialog mapDialog;
	/**
	 * Main-looper handler that the ping task uses to change the IAU switch from its background
	 * thread.
	 */
	private Handler uiHandler;

	/**
	 * Results of the last computeSunEvents and computeMoonEvents runs. Each is reset to null
	 * before its search, so null afterwards means no crossing was found that day, and
	 * updateDisplay then shows a fixed character instead of a time.
	 */
	private Date sunriseTime;
	private Date sunsetTime;
	private Date moonriseTime;
	private Date moonsetTime;

	/**
	 * Turns the system bar and display cutout insets into margins on the content view, so the
	 * layout sits inside the bars. Returning CONSUMED keeps the insets from being passed on to
	 * child views.
	 */
	private static WindowInsetsCompat applyInsetsMargins(View targetView,
			WindowInsetsCompat initialInsets) {
		Insets barInsets = initialInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
		margins.topMargin = barInsets.top;
		margins.leftMargin = barInsets.left;
		margins.bottomMargin = barInsets.bottom;
		margins.rightMargin = barInsets.right;
		targetView.setLayoutParams(margins);
		return WindowInsetsCompat.CONSUMED;
	}

	/**
	 * Copies every stored option from prefs into storage, then mirrors storage into the widgets.
	 * It runs in onCreate before any listener is attached, and again in each onResume. setChecked
	 * notifies a listener only when the state changes, so on resume a switch whose stored value
	 * differs from what it shows will run its handler. Angles are kept in radians as raw double
	 * bits because SharedPreferences has no double type. The defaults are the inherited
	 * defaultLongitude and defaultLatitude converted to radians.
	 */
	private void loadPreferences() {
		storage.setSwipeMove(prefs.getBoolean("swipeMove", false));
		// The key spelling must match the one savePreferences writes, or the longitude would reset
		// to the default on every load.
		storage.setLongitude(Double.longBitsToDouble(prefs.getLong("longtitude",
				Double.doubleToRawLongBits(Math.toRadians(defaultLongitude)))));
		double latitude = Double.longBitsToDouble(prefs.getLong("latitude",
				Double.doubleToRawLongBits(Math.toRadians(defaultLatitude))));
		storage.setLatitude(latitude);
		// Sine and cosine of the latitude are cached in storage because the rise and set searches
		// and the pass predictions take them as arguments.
		storage.setSinLatitude(Math.sin(latitude));
		storage.setCosLatitude(Math.cos(latitude));
		storage.setCorrectDirection(Double.longBitsToDouble(prefs.getLong("correctdirection",
				Double.doubleToRawLongBits(Math.toRadians(0)))));
		storage.setDateTime(prefs.getBoolean("dateTime", false));
		Calendar savedTime = Calendar.getInstance();
		// With nothing stored, the fallback is the current time.
		savedTime.setTimeInMillis(prefs.getLong("calendar", savedTime.getTimeInMillis()));
		storage.setUseUTC(prefs.getBoolean("mUseUTC", false));
		storage.setCalendar(savedTime);
		// Default of 5, which the seek bar below shows as progress 40.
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
		// The locale is stored as Gson JSON. When fromJson yields null, the device default locale
		// is used instead.
		String localeJson = prefs.getString("mLocale", "");
		Locale locale = gson.fromJson(localeJson, new TypeToken<Locale>(){}.getType());
		if (locale == null) {
			locale = Locale.getDefault();
		}
		storage.setLocale(locale);
		storage.setLanguageString(prefs.getString("mLanguageString", ""));
		storage.setMagneticSensorAccuracy(prefs.getBoolean("mMagneticSensorAccuracy", false));
		// Without usable sensors the sensor switch is locked on, and its label names which of the
		// accelerometer and magnetometer is absent. The magnetometer accuracy switch is locked
		// off, and both get color24, converted for night mode. With sensors available, the
		// touch-mode note is hidden and the accuracy switch follows the stored value.
		if (!storage.getSensorAvailable()) {
			Switch sensorSwitch = (Switch)findViewById(R.id.sensor_switch);
			sensorSwitch.setEnabled(false);
			sensorSwitch.setChecked(true);
			int color = AppUtil.getColor(this, R.color.color24);
			if (storage.getNightMode()) {
				color = AppUtil.toNightColor(color);
			}
			sensorSwitch.setTextColor(color);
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
				// Puts a space between the two absent-sensor messages when neither sensor exists.
				if (acceleration == null) {
					sb.append(" ");
				}
				sb.append(getString(R.string.magnetic_sensor_not_available));
			}
			sensorSwitch.setText(sb.toString());
			Switch magSensorSwitch = (Switch)findViewById(R.id.magSensor_switch);
			magSensorSwitch.setEnabled(false);
			magSensorSwitch.setChecked(false);
			magSensorSwitch.setTextColor(color);
		}
		else {
			findViewById(R.id.useTouchInfo).setVisibility(View.GONE);
			Switch magSensorSwitch = (Switch)findViewById(R.id.magSensor_switch);
			magSensorSwitch.setEnabled(true);
			magSensorSwitch.setChecked(storage.getMagneticSensorAccuracy());
		}

		// Radians become degrees rounded to six decimals. For example, 35.6812345 becomes
		// Math.round(35681234.5) = 35681235, which divides back to 35.681235.
		double dLon = Math.round(Math.toDegrees(storage.getLongitude()) * 1000000);
		dLon /= 1000000;
		((EditText)findViewById(R.id.longEdit)).setText(String.valueOf(dLon));
		double dLat = Math.round(Math.toDegrees(storage.getLatitude()) * 1000000);
		dLat /= 1000000;
		((EditText)findViewById(R.id.latiEdit)).setText(String.valueOf(dLat));
		double direction = Math.round(Math.toDegrees(storage.getCorrectDirection()) * 1000000);
		direction /= 1000000;
		((EditText)findViewById(R.id.directionEdit)).setText(String.valueOf(direction));
		Switch dateTimeSwitch = (Switch)findViewById(R.id.dateTimeSwitch);
		dateTimeSwitch.setChecked(storage.getDateTime());
		LinearLayout dateLayout = (LinearLayout)findViewById(R.id.dateLayout);
		LinearLayout timeLayout = (LinearLayout)findViewById(R.id.timeLayout);
		// With the preset date and time on, the labels show the stored calendar in the enabled
		// text colors. Otherwise they show the current time, greyed with color09.
		Calendar now;
		if (storage.getDateTime()) {
			dateLayout.setEnabled(true);
			timeLayout.setEnabled(true);
			((TextView)findViewById(R.id.dateLabel)).setTextColor(textColors);
			((TextView)findViewById(R.id.date)).setTextColor(textColors);
			((TextView)findViewById(R.id.timeLabel)).setTextColor(textColors);
			((TextView)findViewById(R.id.time)).setTextColor(textColors);
			now = storage.getCalendar();
			now.getTimeInMillis();
		}
		else {
			dateLayout.setEnabled(false);
			timeLayout.setEnabled(false);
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
		// Both labels format in storage's time zone, so turning UTC on changes what they show.
		DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
		df.setTimeZone(storage.getTimeZone());
		date.setText(df.format(now.getTime()));
		TextView time = (TextView)findViewById(R.id.time);
		df = DateFormat.getTimeInstance(DateFormat.SHORT);
		df.setTimeZone(storage.getTimeZone());
		time.setText(df.format(now.getTime()));

		Switch languageSwitch = (Switch)findViewById(R.id.language_switch);
		languageSwitch.setChecked(storage.getEnableLanguage());
		LinearLayout languageChooser = (LinearLayout)findViewById(R.id.language_chooser);
		// The language chooser is usable only while the language option is on. Otherwise it is
		// greyed and its text cleared.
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

		// For the satellites named NORAD25544 and NORAD48274, builds a switch label and fills the
		// matching table from the stored predictions. The label holds the satellite name, a date
		// range from nine days before to nine days after the satellite's epoch, and the
		// calculationFailed string. An epoch on the 10th gives a range from the 1st to the 19th.
		// The calendar now is repositioned here, after the date and time labels above have already
		// been written from it.
		for (PassPredictor pp: storage.getSky().satellites) {
			if ("NORAD25544".equals(pp.name) || "NORAD48274".equals(pp.name)) {
				now.setTime(pp.epochDate);
				now.add(Calendar.DATE, -9);
				Date rangeStart = now.getTime();
				now.setTime(pp.epochDate);
				now.add(Calendar.DATE, 9);
				Date rangeEnd = now.getTime();
				DateFormat rangeFormat = DateFormat.getDateInstance(DateFormat.SHORT);
				StringBuffer sb = new StringBuffer();
				if ("NORAD25544".equals(pp.name)) {
					sb.append(getString(R.string.ISS_Name));
				}
				else {
					sb.append(getString(R.string.Tiangong_Name));
				}
				sb.append("\n");
				sb.append(rangeFormat.format(rangeStart));
				sb.append(" - ");
				sb.append(rangeFormat.format(rangeEnd));
				sb.append("\n");
				sb.append(getString(R.string.calculationFailed));
				if ("NORAD25544".equals(pp.name)) {
					TableLayout issTable = (TableLayout)findViewById(R.id.ISS_Table);
					// The predictions themselves are computed by the save button; here the table
					// is only redrawn from storage.predictISS.
					fillPredictionTable(issTable, storage.predictISS);
					if (storage.getISS()) {
						issTable.setVisibility(View.VISIBLE);
						issTable.invalidate();
					}
					else {
						issTable.setVisibility(View.GONE);
					}
					Switch issSwitch = (Switch)findViewById(R.id.ISS_switch);
					issSwitch.setText(sb.toString());
				}
				else {
					TableLayout cssTable = (TableLayout)findViewById(R.id.CSS_Table);
					fillPredictionTable(cssTable, storage.predictCSS);
					if (storage.getCSS()) {
						cssTable.setVisibility(View.VISIBLE);
						cssTable.invalidate();
					}
					else {
						cssTable.setVisibility(View.GONE);
					}
					Switch cssSwitch = (Switch)findViewById(R.id.CSS_switch);
					cssSwitch.setText(sb.toString());
				}
			}
		}
		double vm = storage.getVM();
		// Maps the option to the seek bar as vm*10 - 10, the inverse of the listener's steps/10 +
		// 1: 5.0 gives 40, and 40 reads back as 5.0. The int cast truncates, so 2.37 gives 13.7,
		// stored as 13, and reads back as 2.3.
		int progress = (int)((vm * 10.0) - 10);
		SeekBar vmSeekBar = (SeekBar)findViewById(R.id.vm_seekbar);
		vmSeekBar.setProgress(progress);
		TextView vmText = (TextView)findViewById(R.id.vm_text);
		// Formats with the default locale, the same way the seek bar listener writes this label.
		vmText.setText(String.format("%.1f", vm));

		// The plain options mirror storage one to one. Each has a matching listener in onCreate
		// and a key in savePreferences.
		Switch nightModeSwitch = (Switch)findViewById(R.id.nightmode_switch);
		nightModeSwitch.setChecked(storage.getNightMode());
		Switch bigFontSizeSwitch = (Switch)findViewById(R.id.bigfontsize_switch);
		bigFontSizeSwitch.setChecked(storage.getBigFontSize());
		Switch crosshairSwitch = (Switch)findViewById(R.id.crosshair_switch);
		crosshairSwitch.setChecked(storage.getCrossHair());
		Switch altAzSwitch = (Switch)findViewById(R.id.aa_switch);
		altAzSwitch.setChecked(storage.getAltitudeAzimuth());
		Switch raDecSwitch = (Switch)findViewById(R.id.radec_switch);
		raDecSwitch.setChecked(storage.getRaDec());
		Switch belowHorizonSwitch = (Switch)findViewById(R.id.belowhorizon_switch);
		belowHorizonSwitch.setChecked(storage.getBelowHorizon());
		Switch constellationLineSwitch = (Switch)findViewById(R.id.constellation_line_switch);
		constellationLineSwitch.setChecked(storage.getConstellationLine());
		Switch constellationNameSwitch = (Switch)findViewById(R.id.constellation_name_switch);
		constellationNameSwitch.setChecked(storage.getConstellationName());
		Switch starNameSwitch = (Switch)findViewById(R.id.starname_switch);
		starNameSwitch.setChecked(storage.getStarName());
		Switch iauNameSwitch = (Switch)findViewById(R.id.IAUName_switch);
		iauNameSwitch.setChecked(storage.getIAUName());
		Switch eclipticSwitch = (Switch)findViewById(R.id.ecliptic_switch);
		eclipticSwitch.setChecked(storage.getEcliptic());
		Switch equatorSwitch = (Switch)findViewById(R.id.equator_switch);
		equatorSwitch.setChecked(storage.getEquator());
		Switch galacticEquatorSwitch = (Switch)findViewById(R.id.galacticEquator_switch);
		galacticEquatorSwitch.setChecked(storage.getGalacticEquator());
		Switch cardinalPointsSwitch = (Switch)findViewById(R.id.cardinalPoints_switch);
		cardinalPointsSwitch.setChecked(storage.getCardinalPoints());
		Switch sleepModeSwitch = (Switch)findViewById(R.id.sleepMode_switch);
		sleepModeSwitch.setChecked(storage.getDisableSleepMode());
		Switch messierSwitch = (Switch)findViewById(R.id.messier_switch);
		messierSwitch.setChecked(storage.getMessier());
		Switch issSwitch = (Switch)findViewById(R.id.ISS_switch);
		issSwitch.setChecked(storage.getISS());
		Switch cssSwitch = (Switch)findViewById(R.id.CSS_switch);
		cssSwitch.setChecked(storage.getCSS());
		Switch poleSwitch = (Switch)findViewById(R.id.pole_switch);
		poleSwitch.setChecked(storage.getPole());
		Switch naviStarSwitch = (Switch)findViewById(R.id.navi_star_switch);
		naviStarSwitch.setChecked(storage.getNavigationalStars());
		Switch utcSwitch = (Switch)findViewById(R.id.utc_switch);
		utcSwitch.setChecked(storage.getUseUTC());
	}

	/**
	 * Runs once the map in the dialog is ready. It registers for camera-idle events and centers
	 * the camera on the coordinates in the latitude and longitude fields, where an empty or
	 * digit-less field counts as 0.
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
	 * Maps an angle in radians to one of eight direction strings, truncating to whole degrees
	 * first. The bands are 45 degrees wide and centered on multiples of 45 starting at -180.
	 * Values up to -157.5 and above 157.5 both give char_s, and values above -22.5 up to 22.5 give
	 * char_n. For example, 100 degrees first passes the test at 112.5 and yields char_e, while
	 * -170 yields char_s.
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
	 * Runs when the map stops moving. While the dialog view exists, it writes the camera center,
	 * rounded to six decimals, into the dialog's latitude and longitude labels, showing what
	 * Select will apply.
	 */
	@Override
	public void onCameraIdle() {
		CameraPosition cp = map.getCameraPosition();
		DebugLog.log("check1", "latitude: " + cp.target.latitude
				+ " longitude: " + cp.target.longitude);

		if (mapView != null) {
			double dLat = Math.round(cp.target.latitude * 1000000);
			dLat /= 1000000;
			((TextView)mapView.findViewById(R.id.dialog_mapview_latitude)).setText(String.valueOf(dLat));
			double dLon = Math.round(cp.target.longitude * 1000000);
			dLon /= 1000000;
			((TextView)mapView.findViewById(R.id.dialog_mapview_longitude)).setText(String.valueOf(dLon));
		}
	}

	/**
	 * Finds moonrise and moonset for the calendar day that holds either the preset date-time or
	 * now, in storage's time zone. The day runs from local midnight to the next midnight.
	 * Calendar.add keeps both ends at midnight, so a daylight saving change gives a day of 23 or
	 * 25 hours. Both ends get the moon's horizontal position with horizonOffset subtracted, so an
	 * event is where the altitude crosses zero.
	 */
	public void computeMoonEvents(double lat, double lng, double sinLat, double cosLat) {
		Calendar calendar = Calendar.getInstance(storage.getTimeZone());

		if (storage.getDateTime()) {
			calendar.setTime(storage.getCalendar().getTime());
		}

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);
		// clear() drops the time of day and the milliseconds, so dayStart is exactly local midnight.
		calendar.clear();
		calendar.set(year, month, date, 0, 0, 0);
		Date dayStart = new Date();
		dayStart.setTime(calendar.getTimeInMillis());
		calendar.add(Calendar.DATE, 1);
		Date dayEnd = new Date();
		dayEnd.setTime(calendar.getTimeInMillis());

		Luminary atDayStart = new Luminary();
		atDayStart.computePosition(dayStart);
		atDayStart.toEquatorial(dayStart);
		atDayStart.updatePosition(lng, lat, dayStart, sinLat, cosLat);
		// Every later sample in findMoonEvents and findMoonCrossing gets the same subtraction, so
		// all sign tests share one reference.
		atDayStart.altitude -= atDayStart.horizonOffset;

		Luminary atDayEnd = new Luminary();
		atDayEnd.computePosition(dayEnd);
		atDayEnd.toEquatorial(dayEnd);
		atDayEnd.updatePosition(lng, lat, dayEnd, sinLat, cosLat);
		atDayEnd.altitude -= atDayEnd.horizonOffset;
		// Cleared before the search, so a day without a crossing leaves them null.
		moonriseTime = null;
		moonsetTime = null;

		findMoonEvents(dayStart, dayEnd, atDayStart, atDayEnd, lat, lng, sinLat, cosLat);
	}

	/**
	 * Bisects [start, end] for the instant where the corrected altitude changes sign. atStart and atEnd
	 * must have altitudes of opposite sign. Both are overwritten through copyFrom as the bracket
	 * narrows, so the caller's objects change.
	 */
	public Date findMoonCrossing(Date start, Date end, Luminary atStart, Luminary atEnd, double lat, double lng, double sinLat, double cosLat) {
		// Stops once the bracket is at most one minute wide and returns its midpoint. Starting
		// from half a day, 43,200,000 ms, ten halvings bring the bracket to about 42,188 ms, so
		// the moon's position is computed ten times.
		long dt = 60000; // (ms) threshold = 1 minute
		Luminary atMid = new Luminary();
		long startMs = start.getTime();
		long endMs = end.getTime();
		Date mid = new Date();
		mid.setTime((startMs + endMs) / 2L);
		// bisection towards the horizon crossing
		while (endMs - startMs > dt) {
			atMid.computePosition(mid);
			atMid.toEquatorial(mid);
			atMid.updatePosition(lng, lat, mid, sinLat, cosLat);
			atMid.altitude -= atMid.horizonOffset;
			// An exact zero ends the search early at that sample.
			if (atMid.altitude == 0) {
				return(mid);
			}
			// If mid has the same sign as the start, the crossing lies later, so the lower bound
			// moves up. Otherwise mid replaces the end. Either way each end keeps its original
			// sign, and the caller's later sign tests rely on that.
			if (atMid.altitude * atStart.altitude > 0) {
				startMs = mid.getTime();
				atStart.copyFrom(atMid);
			}
			else {
				endMs = mid.getTime();
				atEnd.copyFrom(atMid);
			}
			// A new Date is made for each midpoint, so the returned Date is not shared with any
			// earlier sample.
			mid = new Date();
			mid.setTime((startMs + endMs) / 2L);
		}
		return(mid);
	}

	/**
	 * Searches [start, end] recursively for moonrise and moonset and writes them to the fields. atStart
	 * and atEnd must hold the corrected altitudes at start and end. A half whose ends differ in sign
	 * holds a crossing, which is refined by bisection. A half whose ends share a sign may still
	 * hold both a rise and a set, so it is split again.
	 */
	public void findMoonEvents(Date start, Date end, Luminary atStart, Luminary atEnd, double lat, double lng, double sinLat, double cosLat) {
		// A span shorter than one minute is not split. A whole day of 86,400,000 ms drops below
		// that after eleven halvings, to about 42,188 ms, which bounds the recursion depth.
		long startMs = start.getTime();
		long endMs = end.getTime();
		long dt = 60000;  // (ms) threshold = 1 minute

		if (endMs - startMs < dt) {
			return;
		}

		// The midpoint gets the same horizonOffset shift as the two ends, so the three signs are
		// comparable.
		Luminary atMid = new Luminary();
		Date mid = new Date();
		long midMs = (startMs + endMs) / 2L;
		mid.setTime(midMs);
		atMid.computePosition(mid);
		atMid.toEquatorial(mid);
		atMid.updatePosition(lng, lat, mid, sinLat, cosLat);
		atMid.altitude -= atMid.horizonOffset;

		// A negative product means the sign flips inside [start, mid]. The end below the horizon decides
		// the event: below at start means a rise. The bisection mutates atStart and atMid but keeps their
		// signs, so the next test and the recursion still see the right signs.
		if (atMid.altitude * atStart.altitude < 0.0) {
			if (atStart.altitude < 0.0) {
				moonriseTime = findMoonCrossing(start, mid, atStart, atMid, lat, lng, sinLat, cosLat);
			}
			else {
				moonsetTime = findMoonCrossing(start, mid, atStart, atMid, lat, lng, sinLat, cosLat);
			}
		}

		// The same test for [mid, end]. Here atMid is the lower end, so a negative atMid means the
		// crossing is a rise.
		if (atEnd.altitude * atMid.altitude < 0.0) {
			if (atMid.altitude < 0.0) {
				moonriseTime = findMoonCrossing(mid, end, atMid, atEnd, lat, lng, sinLat, cosLat);
			}
			else {
				moonsetTime = findMoonCrossing(mid, end, atMid, atEnd, lat, lng, sinLat, cosLat);
			}
		}

		// Splitting continues only while at least one of the two events is still unknown.
		if (moonriseTime != null && moonsetTime != null) {
			return;
		}
		// halves without a sign change may still hide two crossings, so search them further
		if (atStart.altitude * atMid.altitude >= 0.0) {
			Luminary atQuarter = new Luminary();
			Date quarter = new Date();
			long quarterMs = (startMs + midMs) / 2L;
			quarter.setTime(quarterMs);
			atQuarter.computePosition(quarter);
			atQuarter.toEquatorial(quarter);
			atQuarter.updatePosition(lng, lat, quarter, sinLat, cosLat);
			atQuarter.altitude -= atQuarter.horizonOffset;

			// Recurses into the first half with the same sample objects. Any bisection above
			// overwrote them only with samples of the same sign. For example, start -0.1, mid -0.2
			// and end -0.05 show no flip in either half, yet the moon may rise and set within one
			// of them, so both halves are split again.
			findMoonEvents(start, mid, atStart, atMid, lat, lng, sinLat, cosLat);
		}
		if (atMid.altitude * atEnd.altitude >= 0.0) {
			Luminary atThreeQuarters = new Luminary();
			Date threeQuarters = new Date();
			long threeQuartersMs = (midMs + endMs) / 2L;
			threeQuarters.setTime(threeQuartersMs);
			atThreeQuarters.computePosition(threeQuarters);
			atThreeQuarters.toEquatorial(threeQuarters);
			atThreeQuarters.updatePosition(lng, lat, threeQuarters, sinLat, cosLat);
			atThreeQuarters.altitude -= atThreeQuarters.horizonOffset;

			// The second half is split under the same rule, whatever the first half's recursion
			// found.
			findMoonEvents(mid, end, atMid, atEnd, lat, lng, sinLat, cosLat);
		}
	}

	/**
	 * Finds sunrise and sunset for the same local day as computeMoonEvents, using SunPosition.
	 * Before any sign test, it adds 0.004617289 divided by the sun's distance to each altitude.
	 * findSunEvents and findSunCrossing add the same term to every sample, keeping all signs on
	 * one reference.
	 */
	public void computeSunEvents(double lat, double lng, double sinLat, double cosLat) {
		Calendar calendar = Calendar.getInstance(storage.getTimeZone());

		if (storage.getDateTime()) {
			calendar.setTime(storage.getCalendar().getTime());
		}

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);
		// clear() also drops the milliseconds, so the day starts exactly at local midnight.
		calendar.clear();
		calendar.set(year, month, date, 0, 0, 0);
		Date dayStart = new Date();
		dayStart.setTime(calendar.getTimeInMillis());
		calendar.add(Calendar.DATE, 1);
		Date dayEnd = new Date();
		dayEnd.setTime(calendar.getTimeInMillis());

		SunPosition atDayStart = new SunPosition();
		atDayStart.computeSunPosition(dayStart);
		atDayStart.toEquatorial(dayStart);
		atDayStart.updatePosition(lng, lat, dayStart, sinLat, cosLat);
		atDayStart.altitude += 0.004617289 / atDayStart.distance;

		SunPosition atDayEnd = new SunPosition();
		atDayEnd.computeSunPosition(dayEnd);
		atDayEnd.toEquatorial(dayEnd);
		atDayEnd.updatePosition(lng, lat, dayEnd, sinLat, cosLat);
		atDayEnd.altitude += 0.004617289 / atDayEnd.distance;
		// Cleared first, so a day with no crossing leaves them null.
		sunriseTime = null;
		sunsetTime = null;

		findSunEvents(dayStart, dayEnd, atDayStart, atDayEnd, lat, lng, sinLat, cosLat);
	}

	/**
	 * Bisection for the sun, with the same preconditions as findMoonCrossing. atStart and atEnd must
	 * differ in sign and are overwritten as the bracket narrows.
	 */
	public Date findSunCrossing(Date start, Date end, SunPosition atStart, SunPosition atEnd, double lat, double lng, double sinLat, double cosLat) {
		// Uses the same one-minute stop as findMoonCrossing; from a half-day bracket that takes
		// ten position computations.
		long dt = 60000; // (ms) threshold = 1 minute
		SunPosition atMid = new SunPosition();
		long startMs = start.getTime();
		long endMs = end.getTime();
		Date mid = new Date();
		mid.setTime((startMs + endMs) / 2L);
		// bisection towards the horizon crossing
		while (endMs - startMs > dt) {
			atMid.computeSunPosition(mid);
			atMid.toEquatorial(mid);
			atMid.updatePosition(lng, lat, mid, sinLat, cosLat);
			atMid.altitude += 0.004617289 / atMid.distance;
			// An exact zero returns that sample at once.
			if (atMid.altitude == 0) {
				return(mid);
			}
			// Moves whichever bracket end has the same sign as mid, so each end keeps its original
			// sign.
			if (atMid.altitude * atStart.altitude > 0) {
				startMs = mid.getTime();
				atStart.copyFrom(atMid);
			}
			else {
				endMs = mid.getTime();
				atEnd.copyFrom(atMid);
			}
			mid = new Date();
			mid.setTime((startMs + endMs) / 2L);
		}
		return(mid);
	}

	/**
	 * Sun counterpart of findMoonEvents. It stops below one minute and checks each half for a sign
	 * flip. Flips go to findSunCrossing, and halves whose ends share a sign are split again until
	 * both sunrise and sunset are set. If the corrected altitude keeps one sign all day, both
	 * fields stay null.
	 */
	public void findSunEvents(Date start, Date end, SunPosition atStart, SunPosition atEnd, double lat, double lng, double sinLat, double cosLat) {
		long startMs = start.getTime();
		long endMs = end.getTime();
		long dt = 60000;  // (ms) threshold = 1 minute

		if (endMs - startMs < dt) {
			return;
		}

		SunPosition atMid = new SunPosition();
		Date mid = new Date();
		long midMs = (startMs + endMs) / 2L;
		mid.setTime(midMs);
		atMid.computeSunPosition(mid);
		atMid.toEquatorial(mid);
		atMid.updatePosition(lng, lat, mid, sinLat, cosLat);
		atMid.altitude += 0.004617289 / atMid.distance;

		// A sign flip inside [start, mid]. If the sun is below the horizon at start, the crossing is a rise,
		// otherwise a set.
		if (atMid.altitude * atStart.altitude < 0.0) {
			// Example: start -0.01 and mid +0.3 give a negative product and a negative start, so
			// the crossing in [start, mid] is a sunrise.
			if (atStart.altitude < 0.0) {
				sunriseTime = findSunCrossing(start, mid, atStart, atMid, lat, lng, sinLat, cosLat);
			}
			else {
				sunsetTime = findSunCrossing(start, mid, atStart, atMid, lat, lng, sinLat, cosLat);
			}
		}

		// For [mid, end] the midpoint is the lower end, so mid +0.3 with end -0.02 gives a sunset.
		if (atEnd.altitude * atMid.altitude < 0.0) {
			if (atMid.altitude < 0.0) {
				sunriseTime = findSunCrossing(mid, end, atMid, atEnd, lat, lng, sinLat, cosLat);
			}
			else {
				sunsetTime = findSunCrossing(mid, end, atMid, atEnd, lat, lng, sinLat, cosLat);
			}
		}

		// Stops once both fields are set.
		if (sunriseTime != null && sunsetTime != null) {
			return;
		}
		// halves without a sign change may still hide two crossings, so search them further
		if (atStart.altitude * atMid.altitude >= 0.0) {
			SunPosition atQuarter = new SunPosition();
			Date quarter = new Date();
			long quarterMs = (startMs + midMs) / 2L;
			quarter.setTime(quarterMs);
			atQuarter.computeSunPosition(quarter);
			atQuarter.toEquatorial(quarter);
			atQuarter.updatePosition(lng, lat, quarter, sinLat, cosLat);
			atQuarter.altitude += 0.004617289 / atQuarter.distance;

			// Recurses with the same sample objects, which a bisection above changed only to
			// samples of the same sign.
			findSunEvents(start, mid, atStart, atMid, lat, lng, sinLat, cosLat);
		}
		if (atMid.altitude * atEnd.altitude >= 0.0) {
			SunPosition atThreeQuarters = new SunPosition();
			Date threeQuarters = new Date();
			long threeQuartersMs = (midMs + endMs) / 2L;
			threeQuarters.setTime(threeQuartersMs);
			atThreeQuarters.computeSunPosition(threeQuarters);
			atThreeQuarters.toEquatorial(threeQuarters);
			atThreeQuarters.updatePosition(lng, lat, threeQuarters, sinLat, cosLat);
			atThreeQuarters.altitude += 0.004617289 / atThreeQuarters.distance;

			// The second half is split under the same rule, regardless of the first half's
			// outcome.
			findSunEvents(mid, end, atMid, atEnd, lat, lng, sinLat, cosLat);
		}
	}

	/**
	 * Rebuilds a pass table from a raw list of PassPrediction objects. Existing rows are removed
	 * first, so repeated calls replace the table rather than append to it. An empty list gives a
	 * single no_prediction row. Otherwise each pass adds five rows: its rise date, a header row,
	 * then rise, peak and set rows. Those rows show the time, a direction name with whole degrees,
	 * and a whole-degree altitude, all in storage's time zone.
	 */
	public void fillPredictionTable(TableLayout table, List passes) {
		table.removeAllViews();
		if (passes.size() == 0) {
			TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.row_no_prediction, null);
			TextView message = (TextView)row.findViewById(R.id.no_prediction_message);
			message.setText(R.string.no_prediction);
			table.addView(row, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
		else {
			Iterator itr = passes.iterator();
			while (itr.hasNext()) {
				PassPrediction pp = (PassPrediction)itr.next();
				// The date heading for each pass uses the rise time in FULL date style.
				TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.row_prediction_date, null);
				TextView approachDate = (TextView)row.findViewById(R.id.approach_date);
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
				dateFormat.setTimeZone(storage.getTimeZone());
				approachDate.setText(dateFormat.format(pp.rise.time));
				table.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

				row = (TableRow)getLayoutInflater().inflate(R.layout.row_prediction, null);
				((TextView)row.findViewById(R.id.pass_time)).setText(getString(R.string.appear));
				((TextView)row.findViewById(R.id.pass_direction)).setText(getString(R.string.direction));
				((TextView)row.findViewById(R.id.pass_altitude)).setText(getString(R.string.altitude));
				table.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

				row = (TableRow)getLayoutInflater().inflate(R.layout.row_prediction, null);
				((TextView)row.findViewById(R.id.time_title)).setText(getString(R.string.entry));
				// One SHORT time format serves the rise, peak and set rows of this pass.
				DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
				timeFormat.setTimeZone(storage.getTimeZone());
				((TextView)row.findViewById(R.id.pass_time)).setText(timeFormat.format(pp.rise.time));
				((TextView)row.findViewById(R.id.pass_direction)).setText(String.format(Locale.US, "%s(%d)", getDirectionName(pp.rise.azimuth), (int)Math.toDegrees(pp.rise.azimuth)));
				((TextView)row.findViewById(R.id.pass_altitude)).setText(String.format(Locale.US, "%d", (int)Math.toDegrees(pp.rise.altitude)));
				table.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

				row = (TableRow)getLayoutInflater().inflate(R.layout.row_prediction, null);
				((TextView)row.findViewById(R.id.time_title)).setText(getString(R.string.culmination));
				((TextView)row.findViewById(R.id.pass_time)).setText(timeFormat.format(pp.peak.time));
				((TextView)row.findViewById(R.id.pass_direction)).setText(String.format(Locale.US, "%s(%d)", getDirectionName(pp.peak.azimuth), (int)Math.toDegrees(pp.peak.azimuth)));
				TextView altitude = (TextView)row.findViewById(R.id.pass_altitude);
				altitude.setText(String.format(Locale.US, "%d", (int)Math.toDegrees(pp.peak.altitude)));
				// A peak of 30 degrees or more gets the color57 background. A peak of 29.9 shows
				// 29 and is not marked, which agrees with the shown number.
				if (Math.toDegrees(pp.peak.altitude) >= 30) {
					altitude.setBackgroundColor(AppUtil.getColor(this, R.color.color57));
				}
				table.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

				row = (TableRow)getLayoutInflater().inflate(R.layout.row_prediction, null);
				((TextView)row.findViewById(R.id.time_title)).setText(getString(R.string.disappear));
				((TextView)row.findViewById(R.id.pass_time)).setText(timeFormat.format(pp.set.time));
				((TextView)row.findViewById(R.id.pass_direction)).setText(String.format(Locale.US, "%s(%d)", getDirectionName(pp.set.azimuth), (int)Math.toDegrees(pp.set.azimuth)));
				((TextView)row.findViewById(R.id.pass_altitude)).setText(String.format(Locale.US, "%d", (int)Math.toDegrees(pp.set.altitude)));
				table.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/**
	 * Fills the coordinate fields from the device location. Without permission it only asks for
	 * it; the answer arrives later in onRequestPermissionsResult, so the user must tap again. With
	 * permission it first takes the last known location. If that is null, it checks the location
	 * settings and asks for high-accuracy updates every 10 s, or at most every 5 s, and the
	 * callback stops them after the first result. The progress bar is shown while waiting and
	 * hidden on each outcome. A SecurityException is caught and ignored.
	 */
	public void requestLocation() {
		try {
			checkLocationPermission();
			if (hasLocationPermission) {
				locationClient = LocationServices.getFusedLocationProviderClient(this);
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
							// The callback and request are built once and reused on later taps.
							if (locationCallback == null) {
								locationCallback = new LocationCallback() {
									@Override
									public void onLocationResult(LocationResult locationResult) {
										DebugLog.log("onLocationResult");
										// A null result shows gps_location_fail and ends this
										// callback run.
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
										// Removing itself after one result turns the update stream
										// into a single reading.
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

							LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
								.addLocationRequest(locationRequest);
							Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(PlaceActivity.this)
								.checkLocationSettings(builder.build());
							// Updates are requested only if the settings check succeeds. On
							// failure the user sees gps_location_fail2 and the progress bar is
							// hidden.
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
	 * Returns fallback for a null text or one without a digit, such as an empty field or a lone sign or
	 * decimal point.
	 */
	public String defaultIfEmpty(String text, String fallback) {
		// matches requires the whole string to fit the pattern, so it accepts any text that
		// contains a digit. For example, "-" and "." return the fallback, while "-3.5" is returned
		// unchanged.
		if (text == null || !text.matches(".*\\d.*")) {
			return(fallback);
		}
		else {
			return(text);
		}
	}

	/**
	 * Builds the screen in a fixed order. The theme is set before setContentView because it
	 * applies while the layout inflates. Next come the insets, ads and text colors, then
	 * loadPreferences, and only then the listeners, so loading the stored values fires none of
	 * them. It ends with the ping task and a first updateDisplay.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.log("PlaceActivity onCreate");
		super.onCreate(savedInstanceState);
		if (storage.getNightMode()) {
			setTheme(R.style.AppTheme_NightMode);
		}

		setContentView(R.layout.activity_place);

		ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (v, windowInsets) -> {
			return applyInsetsMargins(v, windowInsets);
		});

		// On API 30 and later, the status bar icons are dark when the app is not in dark mode.
		if (Build.VERSION.SDK_INT >= 30) {
			WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!AppUtil.isDarkMode(this));
		}

		uiHandler = new Handler(Looper.getMainLooper());
		// banner ads
		int adCompany = storage.AdCompany;
		// Only one banner source is added, chosen by storage.AdCompany. Any other value adds no
		// banner.
		if (adCompany == Storage.ADCOMPANY_ADMOB) {
			AdSize adSize;
			adSize = AppUtil.getAdSize(this);
			String adUnitId = AppUtil.getAdUnitId(this, storage.getAdUnitId());
			addAdMobBanner(this, adUnitId, adSize);
		}
		else if (adCompany == Storage.ADCOMPANY_UNITYADS) {
			addUnityBanner(getString(R.string.banner_ad_unit_id));
		}

		ScreenView screenView = (ScreenView)findViewById(R.id.dialog_paint_info);
		screenView.setScreenId("Setting");

		LinearLayout adsLayout = (LinearLayout)findViewById(R.id.ads_layout);
		adsLayout.removeAllViews();
		// Adds one clickable row for each enabled entry among storage.mAdsNum. Keys are built with
		// Locale.US so the index is written in ASCII digits, as in ads_title_3. A click opens the
		// entry's URL, and a failure to start the viewer is only printed.
		for (int i = 0; i < storage.mAdsNum; i++) {
			LinearLayout childLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.row_advertisement, null);
			Locale locale = Locale.US;
			String ads_enable_key = String.format(locale, "ads_enable_%d", i);
			if (storage.mAdsEnable.get(ads_enable_key)) {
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
		// The section is hidden when no entry was enabled.
		if (adsLayout.getChildCount() == 0) {
			adsLayout.setVisibility(View.GONE);
		}
		else {
			adsLayout.setVisibility(View.VISIBLE);
		}

		// The version label's colors are captured as the enabled palette before loadPreferences
		// runs, because loadPreferences uses textColors to restore enabled labels. Disabled labels
		// get color09 instead.
		textColors = ((TextView)findViewById(R.id.version)).getTextColors();
		((Switch)findViewById(R.id.nightmode_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.bigfontsize_switch)).setTextColor(textColors);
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
		// Final because the language switch listener and the ping task both change this switch.
		final Switch iauNameSwitch = (Switch)findViewById(R.id.IAUName_switch);
		iauNameSwitch.setTextColor(textColors);
		((Switch)findViewById(R.id.ecliptic_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.equator_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.galacticEquator_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.messier_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.ISS_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.CSS_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.pole_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.navi_star_switch)).setTextColor(textColors);
		((Switch)findViewById(R.id.language_switch)).setTextColor(textColors);
		final Switch magSensorSwitch = (Switch)findViewById(R.id.magSensor_switch);
		magSensorSwitch.setTextColor(textColors);
		((Switch)findViewById(R.id.utc_switch)).setTextColor(textColors);

		// Runs before any listener is attached, so setting the switches here changes no options.
		loadPreferences();

		findViewById(R.id.progress_Bar).setVisibility(View.GONE);

		// onResume adds this flag again and onPause clears it.
		if (storage.getDisableSleepMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Applies the typed coordinates and direction. Degrees are parsed, with a blank or
		// digit-less field read as 0, and stored as radians together with the sine and cosine of
		// the latitude. The magnetic declination is derived for sea level at storage's calendar
		// time. The passes of the two named satellites are then recomputed for the new position,
		// their tables refilled, and updateDisplay recomputes rise and set times.
		Button saveCoordinatesButton = (Button)findViewById(R.id.save_coordinates_button);
		saveCoordinatesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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

				// GeomagneticField takes degrees, so the stored radians are converted back.
				// Altitude 0 and storage's calendar time are passed.
				GeomagneticField geomagnetic = new GeomagneticField(
						(float)Math.toDegrees(storage.getLatitude()),
						(float)Math.toDegrees(storage.getLongitude()), 0.0f, storage.getCalendar().getTimeInMillis());
				storage.setDeclination(Math.toRadians(geomagnetic.getDeclination()));
				Toast.makeText(PlaceActivity.this, getResources().getString(
						R.string.apply_coordinates_toast_label), Toast.LENGTH_LONG).show();
				// The results replace storage.predictISS and storage.predictCSS, which
				// loadPreferences and the UTC switch later reuse to fill the tables.
				for (PassPredictor pp: storage.getSky().satellites) {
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
							TableLayout issTable = (TableLayout)findViewById(R.id.ISS_Table);
							fillPredictionTable(issTable, storage.predictISS);
							if (storage.getISS()) {
								issTable.setVisibility(View.VISIBLE);
								issTable.invalidate();
							}
							else {
								issTable.setVisibility(View.GONE);
							}
						}
						else {
							TableLayout cssTable = (TableLayout)findViewById(R.id.CSS_Table);
							fillPredictionTable(cssTable, storage.predictCSS);
							if (storage.getCSS()) {
								cssTable.setVisibility(View.VISIBLE);
								cssTable.invalidate();
							}
							else {
								cssTable.setVisibility(View.GONE);
							}
						}
					}
				}
				// Runs after the new position is stored, so rise and set times use it.
				updateDisplay();
			}
		});

		Button getCoordinatesButton = (Button)findViewById(R.id.get_coordinates_button);
		getCoordinatesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled for 800 ms so a quick second tap does not start another
				// request.
				v.setEnabled(false);
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				}, 800);
				requestLocation();
			}
		});

		Button googleMapButton = (Button)findViewById(R.id.googleMap_button);
		googleMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same 800 ms guard against opening two map dialogs.
				v.setEnabled(false);
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				}, 800);
				showMapDialog();
			}
		});

		LinearLayout solarSystemButton = (LinearLayout)findViewById(R.id.solar_system_params_button);
		solarSystemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dateTime and the calendar are written to prefs before the other activity starts.
				// apply updates the in-memory values at once and writes to disk later.
				Intent i = new Intent(PlaceActivity.this, SolarSystemActivity.class);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dateTime", storage.getDateTime());
				editor.putLong("calendar", storage.getCalendar().getTimeInMillis());
				editor.apply();
				startActivityForResult(i, 1);
			}
		});

		LinearLayout moonCalendarButton = (LinearLayout)findViewById(R.id.moon_calendar_button);
		moonCalendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same handoff of dateTime and calendar as the solar system button.
				Intent i = new Intent(PlaceActivity.this, MoonCalendarActivity.class);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dateTime", storage.getDateTime());
				editor.putLong("calendar", storage.getCalendar().getTimeInMillis());
				editor.apply();
				startActivityForResult(i, 1);
			}
		});

		LinearLayout darkSkyButton = (LinearLayout)findViewById(R.id.darksky_button);
		darkSkyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PlaceActivity.this, DarkSkyActivity.class);
				startActivityForResult(i, 1);
			}
		});

		LinearLayout objMirrorButton = (LinearLayout)findViewById(R.id.obj_mirror_button);
		objMirrorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the package has a launch intent, a new explicit intent to the named activity
				// is sent with latitude and longitude in radians. Otherwise a market URI for the
				// package is opened. A failure to start either is only printed.
				String packageName = getResources().getString(R.string.obj_mirror_package_name);
				String activityName = getResources().getString(R.string.obj_mirror_activity_name);
				PackageManager pm = getPackageManager();
				Intent intent = pm.getLaunchIntentForPackage(packageName);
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

		LinearLayout rateAppButton = (LinearLayout)findViewById(R.id.rateApp_button);
		rateAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateApp();
			}
		});

		LinearLayout reviewButton = (LinearLayout)findViewById(R.id.review_button);
		reviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});

		LinearLayout helpButton = (LinearLayout)findViewById(R.id.help_button);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.appUrl2));
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});

		SeekBar vmSeekBar = (SeekBar)findViewById(R.id.vm_seekbar);
		vmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reads the bar position instead of the progress argument; steps/10 + 1 gives 1.0
				// at 0 and 5.0 at 40.
				int steps = vmSeekBar.getProgress();
				storage.setVM(steps / 10.0 + 1.0);
				((TextView)findViewById(R.id.vm_text)).setText(String.format("%.1f", storage.getVM()));
			}
		});

		Switch nightModeSwitch = (Switch)findViewById(R.id.nightmode_switch);
		nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Storage changes before the restart, and finish leads to onPause, whose
				// savePreferences stores the new value.
				if (isChecked) {
					storage.setNightMode(true);
				}
				else {
					storage.setNightMode(false);
				}
				// restart so that the theme is applied
				Intent intent = new Intent(PlaceActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});

		Switch bigFontSizeSwitch = (Switch)findViewById(R.id.bigfontsize_switch);
		bigFontSizeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Like most switches that follow, it only writes its option to storage;
				// savePreferences stores it when the screen pauses.
				if (isChecked) {
					storage.setBigFontSize(true);
				}
				else {
					storage.setBigFontSize(false);
				}
			}
		});

		Switch crosshairSwitch = (Switch)findViewById(R.id.crosshair_switch);
		crosshairSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch altAzSwitch = (Switch)findViewById(R.id.aa_switch);
		altAzSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch raDecSwitch = (Switch)findViewById(R.id.radec_switch);
		raDecSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch belowHorizonSwitch = (Switch)findViewById(R.id.belowhorizon_switch);
		belowHorizonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch constellationLineSwitch = (Switch)findViewById(R.id.constellation_line_switch);
		constellationLineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch constellationNameSwitch = (Switch)findViewById(R.id.constellation_name_switch);
		constellationNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch starNameSwitch = (Switch)findViewById(R.id.starname_switch);
		starNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		// The language switch also turns this option off when it enables the language option.
		iauNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch eclipticSwitch = (Switch)findViewById(R.id.ecliptic_switch);
		eclipticSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch equatorSwitch = (Switch)findViewById(R.id.equator_switch);
		equatorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch galacticEquatorSwitch = (Switch)findViewById(R.id.galacticEquator_switch);
		galacticEquatorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch cardinalPointsSwitch = (Switch)findViewById(R.id.cardinalPoints_switch);
		cardinalPointsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch sleepModeSwitch = (Switch)findViewById(R.id.sleepMode_switch);
		sleepModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Applies the keep-screen-on flag at once, besides storing the option that
				// onResume reads.
				if (isChecked) {
					storage.setDisableSleepMode(true);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else {
					storage.setDisableSleepMode(false);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});

		Switch messierSwitch = (Switch)findViewById(R.id.messier_switch);
		messierSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch issSwitch = (Switch)findViewById(R.id.ISS_switch);
		issSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Shows or hides the table with the option; its rows are not rebuilt here.
				View table = findViewById(R.id.ISS_Table);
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

		Switch cssSwitch = (Switch)findViewById(R.id.CSS_switch);
		cssSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				View table = findViewById(R.id.CSS_Table);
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

		Switch poleSwitch = (Switch)findViewById(R.id.pole_switch);
		poleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch naviStarSwitch = (Switch)findViewById(R.id.navi_star_switch);
		naviStarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch utcSwitch = (Switch)findViewById(R.id.utc_switch);
		utcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switches storage's time zone to GMT+0 or back to the default. It then redraws
				// everything formatted with that zone: rise and set times, both pass tables, and
				// the date and time labels when a preset date-time is on. With the live clock,
				// clockUpdater picks up the new zone on its next tick, within 100 ms.
				if (isChecked) {
					storage.setUseUTC(true);
					storage.setTimeZone(TimeZone.getTimeZone("GMT+0"));
				}
				else {
					storage.setUseUTC(false);
					storage.setTimeZone(TimeZone.getDefault());
				}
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
					Date presetDate = now.getTime();
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
					dateFormat.setTimeZone(storage.getTimeZone());
					TextView dateText = (TextView)findViewById(R.id.date);
					dateText.setText(dateFormat.format(presetDate));
					dateText.invalidate();
					DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
					timeFormat.setTimeZone(storage.getTimeZone());
					TextView timeText = (TextView)findViewById(R.id.time);
					timeText.setText(timeFormat.format(presetDate));
					timeText.invalidate();
				}
			}
		});

		magSensorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		Switch languageSwitch = (Switch)findViewById(R.id.language_switch);
		languageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Enabling the language option first turns the IAU name option off and updates its
				// switch. Either way, storage's RTL flag is recomputed and the sky data are
				// localized on a new background thread, to the stored locale or the device
				// default. The progress bar is hidden again through the main-looper handler once
				// localization returns.
				final LinearLayout languageChooser = (LinearLayout)findViewById(R.id.language_chooser);
				final Handler handler = new Handler(Looper.getMainLooper());
				if (isChecked) {
					if (storage.getIAUName()) {
						storage.setIAUName(false);
						iauNameSwitch.setChecked(storage.getIAUName());
					}
					storage.setEnableLanguage(true);
					languageChooser.setEnabled(true);
					((TextView)findViewById(R.id.languageLabel)).setTextColor(textColors);
					((TextView)findViewById(R.id.language)).setTextColor(textColors);
					((TextView)findViewById(R.id.language)).setText(storage.getLanguageString());
					storage.setRTL(isRtlLanguage(PlaceActivity.this));
					findViewById(R.id.progress_Bar).setVisibility(View.VISIBLE);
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

		LinearLayout languageChooser = (LinearLayout)findViewById(R.id.language_chooser);
		// Click handling for the chooser lives in LanguageDialogClickListener, which is given this
		// activity and the IAU switch.
		languageChooser.setOnClickListener(new LanguageDialogClickListener(this, iauNameSwitch));

		Switch dateTimeSwitch = (Switch)findViewById(R.id.dateTimeSwitch);
		// Turning preset time on stores now as the starting value, stops the live clock and zeroes
		// the day and second offsets. Turning it off greys the labels, stores now and restarts the
		// clock. Both paths end in updateDisplay.
		dateTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				View dateLayout = findViewById(R.id.dateLayout);
				View timeLayout = findViewById(R.id.timeLayout);
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
				dateFormat.setTimeZone(storage.getTimeZone());
				DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
				timeFormat.setTimeZone(storage.getTimeZone());
				if (isChecked) {
					storage.setDateTime(true);
					dateLayout.setEnabled(true);
					timeLayout.setEnabled(true);
					((TextView)findViewById(R.id.dateLabel)).setTextColor(textColors);
					((TextView)findViewById(R.id.date)).setTextColor(textColors);
					((TextView)findViewById(R.id.timeLabel)).setTextColor(textColors);
					((TextView)findViewById(R.id.time)).setTextColor(textColors);
					Calendar now = Calendar.getInstance();
					storage.setCalendar(now);
					((TextView)findViewById(R.id.date)).setText(dateFormat.format(now.getTime()));
					((TextView)findViewById(R.id.time)).setText(timeFormat.format(now.getTime()));
					// Removing the callback stops clockUpdater's 100 ms reposting at once, instead
					// of on its next tick.
					mainHandler.removeCallbacks(clockUpdater);
					storage.setOffsetDays(0);
					storage.setOffsetSeconds(0);
				}
				else {
					storage.setDateTime(false);
					dateLayout.setEnabled(false);
					timeLayout.setEnabled(false);
					int color = AppUtil.getColor(PlaceActivity.this, R.color.color09);
					if (storage.getNightMode()) {
						color = AppUtil.toNightColor(color);
					}
					((TextView)findViewById(R.id.dateLabel)).setTextColor(color);
					((TextView)findViewById(R.id.date)).setTextColor(color);
					((TextView)findViewById(R.id.timeLabel)).setTextColor(color);
					((TextView)findViewById(R.id.time)).setTextColor(color);
					Calendar now = Calendar.getInstance();
					storage.setCalendar(now);
					((TextView)findViewById(R.id.date)).setText(dateFormat.format(now.getTime()));
					((TextView)findViewById(R.id.time)).setText(timeFormat.format(now.getTime()));
					mainHandler.post(clockUpdater);
				}
				updateDisplay();
			}
		});

		LinearLayout dateLayout = (LinearLayout)findViewById(R.id.dateLayout);
		dateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker starts from storage's calendar read in storage's time zone, so with
				// UTC on it shows the UTC date. A light Holo theme is used only when neither the
				// system nor the app is in night mode.
				Calendar c = storage.getCalendar();
				// The pickers show and set the fields in storage's time zone, like the labels.
				c.setTimeZone(storage.getTimeZone());
				final int year = c.get(Calendar.YEAR);
				final int month = c.get(Calendar.MONTH);
				final int day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int uiNightMode = PlaceActivity.this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				int style;
				if (uiNightMode == Configuration.UI_MODE_NIGHT_NO && !storage.getNightMode()) {
					style = AlertDialog.THEME_HOLO_LIGHT;
				}
				else {
					style = AlertDialog.THEME_HOLO_DARK;
				}
				DatePickerDialog dateDialog = new DatePickerDialog(PlaceActivity.this,
						style,
						new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// ignore the callback fired when the dialog is cancelled
						if (!view.isShown()) {
							return;
						}

						Calendar presetTime = storage.getCalendar();
						presetTime.setTimeZone(storage.getTimeZone());
						// Only year, month and day change: hour and minute are kept and seconds
						// are zeroed. For example, 21:37:45 on the 3rd set to the 5th becomes
						// 21:37:00 on the 5th.
						presetTime.set(year, month, day, presetTime.get(Calendar.HOUR_OF_DAY), presetTime.get(Calendar.MINUTE), 0);
						DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
						dateFormat.setTimeZone(storage.getTimeZone());
						TextView date = (TextView)findViewById(R.id.date);
						date.setText(dateFormat.format(presetTime.getTime()));
						storage.setCalendar(presetTime);
						updateDisplay();
					}
				}, year, month, day);
				DatePicker datePicker = dateDialog.getDatePicker();
				// Calendar months are zero-based, so 11 here is December and 0 is January. These
				// two calendars bound the dates the picker offers.
				Calendar maxDate = Calendar.getInstance();
				maxDate.set(2099, 11, 31);
				datePicker.setMaxDate(maxDate.getTimeInMillis());
				Calendar minDate = Calendar.getInstance();
				minDate.set(1900, 0, 1);
				datePicker.setMinDate(minDate.getTimeInMillis());
				dateDialog.updateDate(year, month, day);
				dateDialog.show();
				// Opening the picker zeroes the day and second offsets even if the dialog is then
				// cancelled.
				storage.setOffsetDays(0);
				storage.setOffsetSeconds(0);
			}
		});

		LinearLayout timeLayout = (LinearLayout)findViewById(R.id.timeLayout);
		timeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = storage.getCalendar();
				c.setTimeZone(storage.getTimeZone());
				final int year = c.get(Calendar.YEAR);
				final int month = c.get(Calendar.MONTH);
				final int day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int uiNightMode = PlaceActivity.this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				int style;
				if (uiNightMode == Configuration.UI_MODE_NIGHT_NO && !storage.getNightMode()) {
					style = AlertDialog.THEME_HOLO_LIGHT;
				} else {
					style = AlertDialog.THEME_HOLO_DARK;
				}
				// The picker uses 24-hour mode and starts from storage's calendar in storage's
				// zone.
				TimePickerDialog timeDialog = new TimePickerDialog(PlaceActivity.this,
						style,
						new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						Calendar presetTime = storage.getCalendar();
						presetTime.setTimeZone(storage.getTimeZone());
						// The date stays, hour and minute come from the picker, and seconds are
						// zeroed.
						presetTime.set(presetTime.get(Calendar.YEAR), presetTime.get(Calendar.MONTH), presetTime.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);
						DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
						timeFormat.setTimeZone(storage.getTimeZone());
						TextView time = (TextView)findViewById(R.id.time);
						time.setText(timeFormat.format(presetTime.getTime()));
						storage.setCalendar(presetTime);
						updateDisplay();
					}
				}, hour, min, true);
				timeDialog.show();
				storage.setOffsetDays(0);
				storage.setOffsetSeconds(0);
			}
		});

		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// Hides dialog_paint_info when night mode is on and the light level is 10 lux or less, and
		// shows it again otherwise; 10 lux hides it, 10.5 does not. The listener is registered in
		// onResume and removed in onPause.
		lightSensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() != Sensor.TYPE_LIGHT) { return; }
				lightLevel = event.values[0];
				DebugLog.log("lux: " + lightLevel);
				// hide the panel in a dark environment while night mode is on
				if (storage.getNightMode() && lightLevel <= 10) {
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
		HandlerThread pingThread = new HandlerThread("ping");
		pingThread.start();
		Handler pingHandler = new Handler(pingThread.getLooper());
		pingHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!AppUtil.ping()) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							iauNameSwitch.setVisibility(View.GONE);
						}
					});
				}
			}
		});
		pingThread.quitSafely();

		// First computation of rise and set times and the moon phase from the loaded location and
		// time.
		updateDisplay();
	}

	/**
	 * Saves all options synchronously, stops the clock, drops the keep-screen-on flag and stops
	 * light readings. onResume reverses each of these.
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
		// locationClient is always set when locationCallback is, because the callback is only
		// created inside a getLastLocation listener.
		if (locationCallback != null) {
			locationClient.removeLocationUpdates(locationCallback);
		}
	}

	/**
	 * Only the fine location entry updates hasLocationPermission; other permissions and request
	 * codes are ignored. The location request is not restarted here, so the user taps again after
	 * granting.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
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
	 * Reloads everything from prefs, so values written there while the screen was away reach the
	 * widgets. It then restarts the live clock when no preset time is used, reapplies
	 * keep-screen-on and registers the light listener at UI rate.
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

	@Override
	protected void onStop() {
		DebugLog.log("PlaceActivity onStop");
		super.onStop();
		// Dismissed here; showMapDialog builds a new dialog next time and reuses mapView.
		if (mapDialog != null) {
			mapDialog.dismiss();
			mapDialog = null;
		}
	}

	/**
	 * Sets hasLocationPermission from the current grant and, if fine location is not granted, asks
	 * for it with permissionRequestCode. The answer arrives asynchronously, so the flag stays
	 * false for the rest of the current call.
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
	 * Opens a mail composer addressed to developer_email, with the version name in the subject.
	 * The body holds the intro text, the version name and code, the device maker and model, screen
	 * height, width and density, the OS release and API level, and the language and country.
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
		String intro = message1 + message2;
		String versionLine = versionName + " / " + versionCode + "\n";
		String deviceLine = Build.MANUFACTURER + " / " + Build.MODEL + " / ";
		String displayLine = Integer.toString(displayHeight) + " / " + Integer.toString(displayWidth) +
				" / " + Integer.toString(densityDpi) + "\n";
		String systemLine = Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT + " / ";
		String localeLine = language + " / " + country + "\n";

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		String uriText = "mailto:";
		Uri uri = Uri.parse(uriText);
		intent.setData(uri);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.developer_email) });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback:" + versionName);
		intent.putExtra(Intent.EXTRA_TEXT, intro + versionLine + deviceLine +
				displayLine + systemLine + localeLine);
		startActivity(intent);
	}

	/**
	 * Writes every option that loadPreferences reads except swipeMove and sensorAvailable. Angles
	 * and VM are stored as raw double bits and the locale as Gson JSON. commit writes
	 * synchronously, so the values are on disk before onPause returns.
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
		String localeJson = gson.toJson(storage.getLocale());
		editor.putString("mLocale", localeJson);
		editor.putString("mLanguageString", storage.getLanguageString());
		editor.putBoolean("mMagneticSensorAccuracy", storage.getMagneticSensorAccuracy());
		editor.commit();
	}

	// refreshes the shown date and time every 100 ms while the current time is used
	final Runnable clockUpdater = new Runnable() {
		@Override
		public void run() {
			// Each tick rereads storage's time zone. Once preset time is on, the runnable returns
			// without reposting, which ends the loop.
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

	/**
	 * Stores the chosen language label and locale, recomputes the RTL flag, relocalizes the sky
	 * data and then shows the label. Unlike the language switch, localization here runs on the
	 * calling thread.
	 */
	public void applyLanguage(String language, Locale locale) {
		storage.setLanguageString(language);
		storage.setLocale(locale);
		storage.setRTL(isRtlLanguage(PlaceActivity.this));
		storage.getSky().localize(PlaceActivity.this, storage.getLocale());
		((TextView)findViewById(R.id.language)).setText(language);
	}

	/**
	 * Reuses one inflated map view across dialogs. A view can have only one parent, so it is
	 * detached from any earlier dialog before setView, and each way of closing detaches it again.
	 * getMapAsync is called after show, and onMapReady then centers the map on the typed
	 * coordinates.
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
				ViewGroup parent = ((ViewGroup)mapView.getParent());
				if (parent != null) {
					parent.removeView(mapView);
				}
				// Select copies the camera center, rounded to six decimals, into the fields.
				// Nothing reaches storage until the save button is pressed.
				CameraPosition cp = map.getCameraPosition();
				double dLat = Math.round(cp.target.latitude * 1000000);
				dLat /= 1000000;
				((EditText)findViewById(R.id.latiEdit)).setText(String.valueOf(dLat));
				double dLon = Math.round(cp.target.longitude * 1000000);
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
					// Returning false leaves the key to the dialog's default handling, so Back
					// still closes it after the view is detached.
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
		// The fragment is looked up by R.id.map after show, once the dialog's view is attached.
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	/**
	 * Recomputes and shows the day's sun and moon events, the time zone ID, the moon phase and the
	 * date. All use the preset date-time when it is on, and otherwise the current time.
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
		// A new SkyModel is built on each call and used only for the earth and moon positions
		// below.
		SkyModel sky = new SkyModel(this, 2);
		sky.earth.computePosition(d);
		// theta is the angle in the x-y plane of the negated earth position. When that vector
		// points straight along +z, its elevation from atan2 is PI/2 and theta is set to 0.
		double rx = -sky.earth.x;
		double ry = -sky.earth.y;
		double rz = -sky.earth.z;
		double rxy = Math.sqrt(Math.pow(rx, 2) + Math.pow(ry, 2));

		double theta = Math.atan2(ry, rx);
		if (Math.atan2(rz, rxy) == Math.PI/2) {
			theta = 0.0;
		}

		// moon phase angle, kept within [0, 2*PI)
		sky.moon.computePosition(d, sky.earth);
		// The phase angle is the moon's ecliptic longitude minus theta. For example, 0.5 - 3.0 =
		// -2.5 becomes 3.783 after adding 2*PI, while a value above 2*PI is reduced only once.
		double sunLam = sky.moon.eclipticLongitude - theta;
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
		Calendar calendar = Calendar.getInstance(storage.getTimeZone());
		// The date label uses the same instant d that the phase was computed for.
		calendar.setTime(d);
		((TextView)findViewById(R.id.test_date)).setText(df.format(calendar.getTime()));

		// show time
		DateFormat fmt = DateFormat.getTimeInstance(DateFormat.SHORT);
		fmt.setTimeZone(storage.getTimeZone());
		// Each missing event shows a fixed character instead of a time.
		if (sunriseTime != null) {
			calendar.setTime(sunriseTime);
			((TextView)findViewById(R.id.sunrise_time)).setText(fmt.format(calendar.getTime()));
		}
		else {
			((TextView)findViewById(R.id.sunrise_time)).setText("\uff0d");
		}
		if (sunsetTime != null) {
			calendar.setTime(sunsetTime);
			((TextView)findViewById(R.id.sunset_time)).setText(fmt.format(calendar.getTime()));
		}
		else {
			((TextView)findViewById(R.id.sunset_time)).setText("\uff0d");
		}
		if (moonriseTime != null) {
			calendar.setTime(moonriseTime);
			((TextView)findViewById(R.id.moonrise_time)).setText(fmt.format(calendar.getTime()));
		}
		else {
			((TextView)findViewById(R.id.moonrise_time)).setText("\uff0d");
		}
		if (moonsetTime != null) {
			calendar.setTime(moonsetTime);
			((TextView)findViewById(R.id.moonset_time)).setText(fmt.format(calendar.getTime()));
		}
		else {
			((TextView)findViewById(R.id.moonset_time)).setText("\uff0d");
		}
	}
}
