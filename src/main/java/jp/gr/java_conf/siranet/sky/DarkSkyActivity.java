/*
 * Builds a monthly table of the periods when the sky is dark, meaning the sun is below -18 degrees
 * and the moon is below the horizon. When a search target is chosen, the table instead shows when
 * that target is visible inside those dark periods. refreshCalendar drives all the work: for each
 * day it calls computeSunCrossings and computeMoonCrossings, which leave their results in the
 * mSunRise, mSunSet, mMoonRise and mMoonSet fields. The collected events are sorted and replayed
 * through a two-bit sun/moon state to find where dark periods start and end. buildTrack then
 * samples the target inside each dark span, and showDarkTable or showStarTable fills the table.
 * onCreate wires the search box, month buttons and date picker to refreshCalendar through the
 * shared fields mShowCalendar and mSearchStarName.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdSize;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DarkSkyActivity extends CustomActivity
{
	/**
	 * Month being shown, kept at 00:00 on day 1 in the storage time zone; the buttons and the date
	 * picker move it, and refreshCalendar reads it as the start of the month.
	 */
	Calendar mShowCalendar;
	/**
	 * These four Date fields are outputs of computeSunCrossings and computeMoonCrossings, reset to
	 * null before each one-day search and left null when no crossing of that kind is found in the
	 * window.
	 */
	private Date mSunRise;							// 太陽が-18度を上に横切る時刻
	private Date mSunSet;							// 太陽が-18度を下に横切る時刻
	private double mSunAltitude;					// 最初の時点の太陽高度
	private Date mMoonRise;							// 月の出時刻
	private Date mMoonSet;							// 月の入時刻
	private double mMoonAltitude;					// 最初の時点の月高度
	/**
	 * Tracks the sky view's visibility so the light-sensor handler calls setVisibility only when
	 * the state actually changes.
	 */
	private boolean mScreenVisible = true;
	private static final double TWILIGHT_ANGLE = Math.toRadians(18);	// 天文薄明
	/**
	 * Selected search target; null means the table lists dark periods instead of the target's
	 * visible passes.
	 */
	private SearchEntry mSearchStarName = null;
	private SensorManager mSensorManager = null;
	private SensorEventListener mLightSensorListener = null;
	/**
	 * Latest light reading in lux; the starting value of 100 is above the 10 lux threshold, so the
	 * sky view stays visible until a real reading arrives.
	 */
	private float mLux = 100.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The theme must be set before setContentView, otherwise the inflated views would not pick
		// it up.
		if ( storage.getNightMode() )
			setTheme(R.style.AppTheme_NightMode);

		setContentView(R.layout.dark_sky);

		View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		// Every inset change is routed to applyWindowInsets, which turns the system bar and cutout
		// sizes into margins on the content view.
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> applyWindowInsets(v, insets));
		// On API 30 and later, light status bar icons are requested only when the app is not in
		// dark mode.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
		{
			WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
			controller.setAppearanceLightStatusBars(!AppUtil.isDarkMode(this));
		}

		// 広告表示
		if ( storage.AdCompany == Storage.ADCOMPANY_ADMOB )
		{
			// The banner size comes from AppUtil and is passed along with the resolved unit id, so
			// the ad matches the current screen.
			AdSize adSize = AppUtil.getAdSize(this);
			addAdMobBanner(this, AppUtil.getAdUnitId(this, storage.getAdUnitId()), adSize);
		}
		else if ( storage.AdCompany == Storage.ADCOMPANY_UNITYADS )
		{
			addUnityBanner(getString(R.string.unity_banner_ad));
		}

		ScreenView skyImage = findViewById(R.id.skyImage);
		skyImage.setScreenId("DarkSky");

		// Records whether the current locale is right-to-left, for code that reads it from
		// storage.
		storage.setRTL(isRtlLanguage(this));

		// Created here but cleared and reset to the first day of the month further down, before
		// the first refreshCalendar call.
		mShowCalendar = Calendar.getInstance(storage.getTimeZone());

		// 検索
		final AutoCompleteTextView searchText = findViewById(R.id.search_text);
		// Each entry carries a category and an index into the SkyModel collections, which
		// buildTrack uses later to find the object.
		SearchListAdapter adapter = new SearchListAdapter(this, R.layout.search_list_item, buildSearchList())
		{
			@Override
			protected void onItemClick(View view, int position)
			{
				super.onItemClick(view, position);

				// Storing the chosen entry in the field lets the month buttons and the date picker
				// keep using it when they recompute.
				mSearchStarName = getItem(position);
				TextView textView = findViewById(R.id.search_star_name_text);
				textView.setText(mSearchStarName.name);

				refreshCalendar(mSearchStarName);

				// キーボードを閉じる
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if ( imm != null )
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

				// The dropdown is closed from a posted task so that it runs after the current
				// item-click handling has finished.
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						searchText.dismissDropDown();
					}
				};
				new Handler(Looper.getMainLooper()).postDelayed(task, 10);
			}
		};
		// Suggestions appear as soon as one character is typed.
		searchText.setThreshold(1);
		searchText.setAdapter(adapter);

		// 最初のレイアウト時にサジェスト候補の高さを1/3にする
		final LinearLayout baseLayout = findViewById(R.id.baseLayout);
		baseLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// The height is known only after layout, so the dropdown is limited to one third
				// of the base layout once that layout exists.
				searchText.setDropDownHeight(baseLayout.getHeight() / 3); 
				DebugLog.log("check1", "baseLayout.getHeight " + baseLayout.getHeight()/3);
				// The listener removes itself so the height is set only on the first layout pass.
				baseLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		searchText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view )
			{
				// Tapping an empty field shows no suggestions; the list is reopened only when
				// there is text to match.
				if ( searchText.getText().length() > 0 )
					searchText.showDropDown();
			}
		});

		// 今月の初日を指定
		Calendar calendar = Calendar.getInstance(storage.getTimeZone());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		// clear() zeroes the seconds and milliseconds, so the calendar is exactly 00:00 on day 1
		// of the current month.
		mShowCalendar.clear();
		mShowCalendar.set(year, month, 1, 0, 0);

		refreshCalendar(mSearchStarName);

		// 前の月を表示
		final Button prevButton = findViewById(R.id.prevButton);
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The button is disabled for 400 ms so that rapid taps cannot queue several month
				// changes and recomputations.
				prevButton.setEnabled(false);
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						prevButton.setEnabled(true);
					}
				};
				new Handler(Looper.getMainLooper()).postDelayed(task, 400);

				// Calendar.add carries across years, so going back one month from January gives
				// December of the previous year.
				mShowCalendar.add(Calendar.MONTH, -1);
				refreshCalendar(mSearchStarName);
			}
		});

		// 次の月を表示
		final Button nextButton = findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				nextButton.setEnabled(false);
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						nextButton.setEnabled(true);
					}
				};
				new Handler(Looper.getMainLooper()).postDelayed(task, 400);

				mShowCalendar.add(Calendar.MONTH, 1);
				refreshCalendar(mSearchStarName);
			}
		});

		// DatePicker
		final Button rangeButton = findViewById(R.id.rangeButton);
		rangeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				rangeButton.setEnabled(false);
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						rangeButton.setEnabled(true);
					}
				};
				new Handler(Looper.getMainLooper()).postDelayed(task, 400);

				int year = mShowCalendar.get(Calendar.YEAR);
				int month = mShowCalendar.get(Calendar.MONTH);
				int day = mShowCalendar.get(Calendar.DAY_OF_MONTH);

				// DatePickerDialog開始
				int themeType 
					= (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
					? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK;

				// The listener discards the picked day and keeps only year and month, so
				// mShowCalendar stays on day 1 of a month.
				DatePickerDialog dialog = new DatePickerDialog(DarkSkyActivity.this, themeType, new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day)
					{
						// Day is forced to 1 and seconds to 0; hour and minute are taken from the
						// current value, which is 00:00 after onCreate.
						mShowCalendar.set(year, month, 1, mShowCalendar.get(Calendar.HOUR_OF_DAY), mShowCalendar.get(Calendar.MINUTE), 0);
						refreshCalendar(mSearchStarName);
					}
				}, year, month, day);

				// Set the upper limit of the year
				DatePicker datePicker = dialog.getDatePicker();
				// The picker is limited to the years 1900 to 2099; these Calendars use the default
				// time zone and keep the current time of day.
				Calendar calendar = Calendar.getInstance();
				calendar.set(2099, Calendar.DECEMBER, 31);
				datePicker.setMaxDate(calendar.getTimeInMillis());

				// Set the lower limit of the year
				calendar = Calendar.getInstance();
				calendar.set(1900, Calendar.JANUARY, 1);
				datePicker.setMinDate(calendar.getTimeInMillis());

				// Preselects the date currently shown in the dialog.
				dialog.updateDate(year, month, day);	// 表示中の日付を選択
				dialog.show();
			}
		});

		// 照度センサー
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// The listener only updates mLux and the sky view's visibility; it is registered in
		// onResume and removed in onPause.
		mLightSensorListener = new SensorEventListener()
		{
			@Override
			public void onSensorChanged(SensorEvent event)
			{
				// Events from any other sensor type are ignored.
				if ( event.sensor.getType() != Sensor.TYPE_LIGHT )
					return ;

				mLux = event.values[0];
				DebugLog.log("lux: " + mLux);
				ScreenView skyImage = findViewById(R.id.skyImage);
				// The sky view is hidden only when night mode is on and the reading is 10 lux or
				// less; any other combination makes it visible again.
				if ( storage.getNightMode() && mLux <= 10 )	// Nightモードで暗い
				{
					if ( mScreenVisible )
					{
						findViewById(R.id.skyImage).setVisibility(View.INVISIBLE);
						mScreenVisible = false;
					}
				}
				else
				{
					if ( !mScreenVisible )
					{
						skyImage.setVisibility(View.VISIBLE);
						mScreenVisible = true;
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
			}
		};

		refreshCalendar(mSearchStarName);
	}

	// システムバーの分だけ余白を取る
	private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets)
	{
		// Combines the system bar and display cutout insets, so content avoids both the bars and
		// any notch.
		androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
		// The cast assumes the content view's layout params support margins.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		mlp.topMargin = bars.top;
		mlp.leftMargin = bars.left;
		mlp.bottomMargin = bars.bottom;
		mlp.rightMargin = bars.right;
		v.setLayoutParams(mlp);
		// Returning CONSUMED stops the same insets from being applied again further down the view
		// tree.
		return WindowInsetsCompat.CONSUMED;
	}

	// 方角名
	public String getDirectionName(double direction)
	{
		// The radians are truncated to whole degrees, and values above 180 become negative. For
		// example, 3.5 rad gives 200 degrees, which becomes -160 and falls in the south band.
		int azimuthDegrees = (int)Math.toDegrees(direction);
		if ( azimuthDegrees > 180 )
			azimuthDegrees = azimuthDegrees - 360;

		String directionName;
		// Azimuth is read clockwise from north in 45-degree bands centred on each direction. For
		// example, 1.0 rad gives 57 degrees, which is northeast, and -90 is west. Both ends of the
		// range map to south.
		if ( azimuthDegrees <= -157.5 )
			directionName = getString(R.string.south);
		else if ( azimuthDegrees <= -112.5 )
			directionName = getString(R.string.southwest);
		else if ( azimuthDegrees <= -67.5 )
			directionName = getString(R.string.west);
		else if ( azimuthDegrees <= -22.5 )
			directionName = getString(R.string.northwest);
		else if ( azimuthDegrees <= 22.5 )
			directionName = getString(R.string.north);
		else if ( azimuthDegrees <= 67.5 )
			directionName = getString(R.string.northeast);
		else if ( azimuthDegrees <= 112.5 )
			directionName = getString(R.string.east);
		else if ( azimuthDegrees <= 157.5 )
			directionName = getString(R.string.southeast);
		else 
			directionName = getString(R.string.south);
		return directionName;
	}
		
	// 太陽が天文薄明の高度を横切る時刻の計算（pastからpastの1日後までの範囲で検索）
	public void computeSunCrossings(Date past, double latitude, double longitude, double sinLatitude, double cosLatitude)
	{
		// 太陽が下にいる地点から上にいる地点を二分法で検索し、時刻を求める
		Calendar calendarForward = Calendar.getInstance(storage.getTimeZone());
		// The window end is one calendar day later in the storage time zone, so across a
		// daylight-saving change it can be 23 or 25 hours long.
		calendarForward.setTime(past);
		calendarForward.add(Calendar.DAY_OF_MONTH, +1);

		Date forward = new Date();		// 1日後
		forward.setTime(calendarForward.getTimeInMillis());

		SunPosition posPast = new SunPosition();		// 過去側(pastの時刻)
		posPast.computeSunPosition(past);
		posPast.toEquatorial(past);
		posPast.updatePosition(longitude, latitude, past, sinLatitude, cosLatitude);
		// A constant divided by the sun's distance is added to the altitude. The same correction
		// is applied to every sample in these searches, so all sign tests use the same shifted
		// altitude.
		posPast.altitude += 0.004617289 / posPast.distance;
		// The altitude at the start of the window is kept so that refreshCalendar can set the
		// initial sun state for day 0.
		mSunAltitude = posPast.altitude;

		SunPosition posForward = new SunPosition();		// 未来側(1日後の時刻)
		posForward.computeSunPosition(forward);
		posForward.toEquatorial(forward);
		posForward.updatePosition(longitude, latitude, forward, sinLatitude, cosLatitude);
		posForward.altitude += 0.004617289 / posForward.distance;

		// Cleared before the search, because searchSunCrossings only assigns when it finds a
		// crossing and stops early once both are set.
		mSunRise = null;
		mSunSet = null;
		searchSunCrossings(past, forward, posPast, posForward, latitude, longitude, sinLatitude, cosLatitude);
	}

	/**
	 * Requires that altitude + TWILIGHT_ANGLE has opposite signs at past and forward. The interval
	 * is halved until it is no longer than one minute, and the final midpoint is returned, so the
	 * result lies within about 30 seconds of the crossing.
	 */
	public Date bisectSunCrossing(Date past, Date forward, SunPosition posPast, SunPosition posForward, double latitude,
								  double longitude, double sinLatitude, double cosLatitude)
	{
		SunPosition posInMiddle = new SunPosition();	// 中間の時刻

		long start = past.getTime();
		long end = forward.getTime();
		// For example, a 12-hour bracket (43,200,000 ms) needs about ten halvings to fall under
		// 60,000 ms.
		long current = (end + start) / 2;

		Date middle = new Date();
		middle.setTime(current);
		while ( (end - start) > DateUtils.MINUTE_IN_MILLIS ) // 1分以上差があれば
		{
			posInMiddle.computeSunPosition(middle);
			posInMiddle.toEquatorial(middle);

			posInMiddle.updatePosition(longitude, latitude, middle, sinLatitude, cosLatitude);
			posInMiddle.altitude += 0.004617289 / posInMiddle.distance;

			// An exact hit on -18 degrees ends the loop early and returns that sample's time.
			if ( posInMiddle.altitude + TWILIGHT_ANGLE == 0 )		// 天文薄明
				break;

			// A positive product means the midpoint is on the same side of -18 degrees as the
			// start, so the crossing lies in the later half.
			if ( (posInMiddle.altitude + TWILIGHT_ANGLE) * (posPast.altitude + TWILIGHT_ANGLE) > 0 )
			{
				// 上か下かが同じ場合は、past側を更新
				start = middle.getTime();
				// copyFrom is called on the caller's objects, so posPast and posForward end up
				// changed when this returns.
				posPast.copyFrom(posInMiddle);
			}
			else
			{
				// 上か下かが違う場合は、forward側を更新
				end = middle.getTime();
				posForward.copyFrom(posInMiddle);
			}

			current = (end + start) / 2;
			middle = new Date();
			middle.setTime(current);
		}

		// When the starting interval is already one minute or shorter, the loop does not run and
		// the first midpoint is returned.
		return middle;
	}

	// search event in search range
	public void searchSunCrossings(Date start, Date end, SunPosition posPast, SunPosition posForward
								, double latitude, double longitude, double sinLatitude, double cosLatitude)
	{
		// Recursively splits the window at its midpoint. Any half whose ends are on opposite sides
		// of -18 degrees is refined with bisectSunCrossing, and halves whose ends are on the same
		// side are searched again.
		long startL = start.getTime();
		long endL = end.getTime();
		// Spans under one minute end the recursion, which bounds its depth.
		if ( (endL - startL) < DateUtils.MINUTE_IN_MILLIS ) // 1分未満
			return ;

		SunPosition posInMiddle = new SunPosition();	// 中間の時刻
		Date middle = new Date();
		// Example: for a 24-hour window starting at 00:00, the midpoint is 12:00, and the two
		// halves are 00:00–12:00 and 12:00–24:00.
		long current = (startL + endL) / 2;
		middle.setTime(current);

		// 中間の時刻の計算
		posInMiddle.computeSunPosition(middle);
		posInMiddle.toEquatorial(middle);

		posInMiddle.updatePosition(longitude, latitude, middle, sinLatitude, cosLatitude);
		posInMiddle.altitude += 0.004617289 / posInMiddle.distance;

		// 始点と中間ですれた場合または終点と中間ですれた場合
		if ( (posPast.altitude + TWILIGHT_ANGLE) * (posInMiddle.altitude + TWILIGHT_ANGLE) < 0 )
		{
			// If the start is below -18 degrees, the crossing in this half is upward and is stored
			// as mSunRise; otherwise it is downward and stored as mSunSet. A later find replaces
			// any earlier value.
			if ( posPast.altitude + TWILIGHT_ANGLE < 0 )
				mSunRise = bisectSunCrossing(start, middle, posPast, posInMiddle, latitude, longitude, sinLatitude, cosLatitude);
			else
				mSunSet = bisectSunCrossing(start, middle, posPast, posInMiddle, latitude, longitude, sinLatitude, cosLatitude);
		}
		// The second half is checked as well, so a rise in one half and a set in the other are
		// both found at this level.
		if ( (posInMiddle.altitude + TWILIGHT_ANGLE) * (posForward.altitude + TWILIGHT_ANGLE) < 0 )
		{
			if ( posInMiddle.altitude + TWILIGHT_ANGLE < 0 )
				mSunRise = bisectSunCrossing(middle, end, posInMiddle, posForward, latitude, longitude, sinLatitude, cosLatitude);
			else
				mSunSet = bisectSunCrossing(middle, end, posInMiddle, posForward, latitude, longitude, sinLatitude, cosLatitude);
		}

		// 両方の時刻をもとめるのがまだのときだけ再検索する
		if ( mSunRise == null || mSunSet == null )
		{
			// Halves whose ends are on the same side can still contain an even number of
			// crossings, so they are searched again while a rise or set is still missing.
			if ( (posPast.altitude + TWILIGHT_ANGLE) * (posInMiddle.altitude + TWILIGHT_ANGLE) >= 0 )
			{
				SunPosition posInQuarter = new SunPosition();	// pastとmiddleの中間の時刻
				Date quarter = new Date();
				long quarterTime = (startL + current) / 2;
				quarter.setTime(quarterTime);
		
				// 同じ場合は、始点と中間の範囲で再検索する
				posInQuarter.computeSunPosition(quarter);
				posInQuarter.toEquatorial(quarter);

				posInQuarter.updatePosition(longitude, latitude, quarter, sinLatitude, cosLatitude);
				posInQuarter.altitude += 0.004617289 / posInQuarter.distance;
				// The recursion reuses posPast and posInMiddle as the ends of the first half, so
				// those ends are not recomputed.
				searchSunCrossings(start, middle, posPast, posInMiddle, latitude, longitude, sinLatitude, cosLatitude);
			}

			// The second half gets the same treatment whether or not the first recursion has since
			// found both times, because the condition is not checked again in between.
			if ( (posInMiddle.altitude + TWILIGHT_ANGLE) * (posForward.altitude + TWILIGHT_ANGLE) >= 0 )
			{
				SunPosition posInQuarter = new SunPosition();	// middleとendの中間の時刻
				Date quarter = new Date();
				long quarterTime = (current + endL) / 2;
				quarter.setTime(quarterTime);
		
				// 同じ場合は、中間と終点の範囲で再検索する
				posInQuarter.computeSunPosition(quarter);
				posInQuarter.toEquatorial(quarter);

				posInQuarter.updatePosition(longitude, latitude, quarter, sinLatitude, cosLatitude);
				posInQuarter.altitude += 0.004617289 / posInQuarter.distance;
				// A recursion that fills both fields makes deeper levels skip their own searches,
				// because they test the same fields.
				searchSunCrossings(middle, end, posInMiddle, posForward, latitude, longitude, sinLatitude, cosLatitude);
			}
		}
	}

	// 月の出・月の入の計算（pastからpastの1日後までの範囲で検索）
	public void computeMoonCrossings(Date past, double latitude, double longitude, double sinLatitude, double cosLatitude)
	{
		// 月が下にいる地点から上にいる地点を二分法で検索し、時刻を求める
		Calendar calendarForward = Calendar.getInstance(storage.getTimeZone());
		// Same one-day window as the sun search; the moon uses its own position model, and
		// horizonOffset replaces the twilight angle.
		calendarForward.setTime(past);
		calendarForward.add(Calendar.DAY_OF_MONTH, +1);

		Date forward = new Date();		// 1日後
		forward.setTime(calendarForward.getTimeInMillis());

		Luminary posPast = new Luminary();		// 過去側(pastの時刻)
		posPast.computePosition(past);
		posPast.toEquatorial(past);
		posPast.updatePosition(longitude, latitude, past, sinLatitude, cosLatitude);  // 赤道座標→地平座標
		// After horizonOffset is subtracted, an altitude of 0 marks moonrise or moonset, so the
		// sign tests below compare against zero.
		posPast.altitude -= posPast.horizonOffset;
		// The altitude at the window start lets refreshCalendar decide whether the moon is up at
		// the first instant of the month.
		mMoonAltitude = posPast.altitude;

		Luminary posForward = new Luminary();		// 未来側(1日後の時刻)
		posForward.computePosition(forward);
		posForward.toEquatorial(forward);
		posForward.updatePosition(longitude, latitude, forward, sinLatitude, cosLatitude);
		posForward.altitude -= posForward.horizonOffset;

		// Reset before the recursive search fills them.
		mMoonRise = null;
		mMoonSet = null;
		searchMoonCrossings(past, forward, posPast, posForward, latitude, longitude, sinLatitude, cosLatitude);
	}

	/**
	 * Bisection for the moon, with the same rules as bisectSunCrossing: the signs must differ at
	 * the two ends, the result is within about 30 seconds, and posPast and posForward are changed
	 * through copyFrom.
	 */
	public Date bisectMoonCrossing(Date past, Date forward, Luminary posPast, Luminary posForward, double latitude
								   , double longitude, double sinLatitude, double cosLatitude)
	{
		Luminary posInMiddle = new Luminary();	// 中間の時刻

		long start = past.getTime();
		long end = forward.getTime();
		long current = (end + start) / 2;

		Date middle = new Date();
		middle.setTime(current);
		while ( (end - start) > DateUtils.MINUTE_IN_MILLIS ) // 1分以上差があれば
		{
			posInMiddle.computePosition(middle);
			posInMiddle.toEquatorial(middle);

			posInMiddle.updatePosition(longitude, latitude, middle, sinLatitude, cosLatitude);  // 赤道座標→地平座標
			posInMiddle.altitude -= posInMiddle.horizonOffset;

			// An exact zero altitude is taken as the event itself.
			if ( posInMiddle.altitude == 0 )
				break;

			// Keeping the half whose end signs differ preserves the bracket invariant on every
			// iteration.
			if ( posInMiddle.altitude * posPast.altitude > 0 )
			{
				// 上か下かが同じ場合は、past側を更新
				start = middle.getTime();
				posPast.copyFrom(posInMiddle);
			}
			else
			{
				// 上か下かが違う場合は、forward側を更新
				end = middle.getTime();
				posForward.copyFrom(posInMiddle);
			}

			current = (end + start) / 2;
			middle = new Date();
			middle.setTime(current);
		}

		return middle;
	}

	// search event in search range
	public void searchMoonCrossings(Date start, Date end, Luminary posPast, Luminary posForward
									, double latitude, double longitude, double sinLatitude, double cosLatitude)
	{
		// Same recursive split as searchSunCrossings, with the sign tests made on the offset
		// altitude alone.
		long startL = start.getTime();
		long endL = end.getTime();
		if ( (endL - startL) < DateUtils.MINUTE_IN_MILLIS ) // 1分未満
			return ;

		Luminary posInMiddle = new Luminary();		// 中間の時刻
		Date middle = new Date();
		long current = (startL + endL) / 2;
		middle.setTime(current);

		// 中間の時刻の計算
		posInMiddle.computePosition(middle);
		posInMiddle.toEquatorial(middle);

		posInMiddle.updatePosition(longitude, latitude, middle, sinLatitude, cosLatitude);  // 赤道座標→地平座標
		posInMiddle.altitude -= posInMiddle.horizonOffset;

		// 始点と中間ですれた場合または終点と中間ですれた場合
		if ( posInMiddle.altitude * posPast.altitude < 0 )
		{
			// Moving from below to above the horizon is a moonrise; otherwise it is a moonset.
			if ( posPast.altitude < 0 )
				mMoonRise = bisectMoonCrossing(start, middle, posPast, posInMiddle, latitude, longitude, sinLatitude, cosLatitude);
			else
				mMoonSet = bisectMoonCrossing(start, middle, posPast, posInMiddle, latitude, longitude, sinLatitude, cosLatitude);
		}
		// The later half is tested separately, so events in both halves are recorded.
		if ( posInMiddle.altitude * posForward.altitude < 0 )
		{
			if ( posInMiddle.altitude < 0 )
				mMoonRise = bisectMoonCrossing(middle, end, posInMiddle, posForward, latitude, longitude, sinLatitude, cosLatitude);
			else
				mMoonSet = bisectMoonCrossing(middle, end, posInMiddle, posForward, latitude, longitude, sinLatitude, cosLatitude);
		}

		// 月の出・月の入をもとめるのがまだのときだけ再検索する
		if ( mMoonRise == null || mMoonSet == null )
		{
			// A half that shows no sign change is searched again only while moonrise or moonset is
			// still unknown.
			if ( posPast.altitude * posInMiddle.altitude >= 0 )  // 同じ場合
			{
				Luminary posInQuarter = new Luminary();    // pastとmiddleの中間の時刻
				Date quarter = new Date();
				long quarterTime = (startL + current) / 2;
				quarter.setTime(quarterTime);

				// 同じ場合は、始点と中間の範囲で月の出・月の入を再検索する
				posInQuarter.computePosition(quarter);
				posInQuarter.toEquatorial(quarter);

				posInQuarter.updatePosition(longitude, latitude, quarter, sinLatitude, cosLatitude);
				posInQuarter.altitude -= posInQuarter.horizonOffset;
				searchMoonCrossings(start, middle, posPast, posInMiddle, latitude, longitude, sinLatitude, cosLatitude);
			}
			// A zero altitude at an endpoint also counts as "same side" here, so that half is
			// searched again.
			if ( posInMiddle.altitude * posForward.altitude >= 0 )  // 同じ場合
			{
				Luminary posInQuarter = new Luminary();    // middleとendの中間の時刻
				Date quarter = new Date();
				long quarterTime = (current + endL) / 2;
				quarter.setTime(quarterTime);

				// 同じ場合は、中間と終点の範囲で月の出・月の入を再検索する
				posInQuarter.computePosition(quarter);
				posInQuarter.toEquatorial(quarter);

				posInQuarter.updatePosition(longitude, latitude, quarter, sinLatitude, cosLatitude);
				posInQuarter.altitude -= posInQuarter.horizonOffset;
				searchMoonCrossings(middle, end, posInMiddle, posForward, latitude, longitude, sinLatitude, cosLatitude);
			}
		}
	}

	// 暗い時間帯のうち、検索対象が見える範囲を求める
	public List buildTrack(SearchEntry search, Date begin, Date end)
	{
		// Samples the target every 30 s over [begin, end) and groups consecutive visible samples
		// into PassPrediction entries: rise is the first visible sample, peak the highest and set
		// the last. An 8-hour dark period gives 960 samples. Categories without a branch below
		// keep altitude 0 and never pass the visibility check, so they yield an empty list.
		List<PassPrediction> track = new ArrayList<>();

		// The observer's position and the precomputed sine and cosine of latitude are read once
		// and reused for every sample.
		double latitude = storage.getLatitude();
		double longitude = storage.getLongitude();
		double sinLatitude = storage.getSinLatitude();
		double cosLatitude = storage.getCosLatitude();
		Date current;
		Double azimuth;
		Double altitude;
		// The object's state is updated in place on each sample, so buildTrack changes positions
		// held by the shared SkyModel.
		SkyModel model = storage.getSky();

		CelestialBody star = new CelestialBody();
		AsteroidData constellationName = new AsteroidData();
		Planet planet = new Planet();
		CelestialBody messier = new CelestialBody();
		Comet comet = new Comet();
		CelestialBody meteor = new CelestialBody();
		PassPredictor satellite = new PassPredictor();

		// Only categories backed by a collection look up their object here; categories 8 and 9
		// read model.galacticCenter and model.highlighted directly in the loop.
		if ( search.category == 1 )
		{
			star = model.stars.get(search.index);
		}
		else if ( search.category == 2 )
		{
			constellationName = model.constellationNames.get(search.index);
		}
		else if ( search.category == 3 )
		{
			planet = model.planets[search.index];
		}
		else if ( search.category == 6 )
		{
			messier = model.messierObjects[search.index];
		}
		else if ( search.category == 10 )
		{
			comet = model.comets.get(search.index);
		}
		else if ( search.category == 11 )
		{
			meteor = model.meteors.get(search.index);
		}
		else if ( search.category == 12 )
		{
			satellite = model.satellites.get(search.index);
		}

		// The end is exclusive: with 30-second steps, a sample lands on endTime only if the span
		// is a whole multiple of 30 s, and even then it is not taken.
		long beginTime = begin.getTime();
		long endTime = end.getTime();

		// True while the previous sample was visible, so the next visible sample extends the last
		// entry instead of starting a new one.
		boolean inPass = false;
		int seconds = 30;
		// Each step moves 30,000 ms; for example, a 6-hour span from begin to end gives 720
		// samples.
		for ( long time = beginTime ; time < endTime ; time += 1000 * seconds )
		{
			current = new Date();
			current.setTime(time);

			// 方位・高度を更新
			azimuth = 0.0;
			altitude = 0.0;
			if ( search.category == 1 )
			{
				star.updatePosition(longitude, latitude, current, sinLatitude, cosLatitude);
				azimuth = star.azimuth;
				altitude = star.altitude;
			}
			else if ( search.category == 2 )
			{
				constellationName.updatePosition(longitude, latitude, current, sinLatitude, cosLatitude);
				azimuth = constellationName.azimuth;
				altitude = constellationName.altitude;
			}
			else if ( search.category == 3 )
			{
				// Planets and comets need the Earth's position at the same instant before they are
				// converted to equatorial coordinates.
				model.earth.computePosition(current);
				planet.toEquatorial(current, model.earth);
				planet.updatePosition(longitude, latitude, current, sinLatitude, cosLatitude);
				azimuth = planet.azimuth;
				altitude = planet.altitude;
			}
			else if ( search.category == 6 )
			{
				messier.updatePosition(longitude, latitude, current, sinLatitude, cosLatitude);
				azimuth = messier.azimuth;
				altitude = messier.altitude;
			}
			else if ( search.category == 8 )
			{
				model.galacticCenter.updatePosition(longitude, latitude, current, sinLatitude, cosLatitude);
				azimuth = model.galacticCenter.azimuth;
				altitude = model.galacticCenter.altitude;
			}
			else if ( search.category == 9 )
			{
				model.highlighted.updatePosition(longitude, latitude, current, sinLatitude, cosLatitude);
				azimuth = model.highlighted.azimuth;
				altitude = model.highlighted.altitude;
			}
			else if ( search.category == 10 )
			{
				model.earth.computePosition(current);
				comet.toEquatorial(current, model.earth);
				comet.updatePosition(longitude, latitude, current, sinLatitude, cosLatitude);
				azimuth = comet.azimuth;
				altitude = comet.altitude;
			}
			else if ( search.category == 11 )
			{
				meteor.updatePosition(longitude, latitude, current, sinLatitude, cosLatitude);
				azimuth = meteor.azimuth;
				altitude = meteor.altitude;
			}
			else if ( search.category == 12 )
			{
				// Satellites have their visibility computed here, and their range and eclipse
				// flags can end a run before any altitude check.
				satellite.updateVisibility(longitude, latitude, current, sinLatitude, cosLatitude);
				// An out-of-range or eclipsed satellite ends the current run just as a low
				// altitude does.
				if ( satellite.outOfRange || satellite.inEclipse )
				{
					inPass = false;		// 見えなくなったらその範囲は終わり
					continue;
				}
				azimuth = satellite.azimuth;
				altitude = satellite.altitude;
			}

			// 見える高度かどうかチェック
			if ( search.category == 10 )
			{
				// 彗星は地平線より上にあれば可
				if ( altitude <= 0 )
				{
					// Comets only need to be above the horizon, while other objects need more than
					// 10 degrees.
					inPass = false;
					continue;
				}
			}
			else
			{
				// 彗星以外は10度より高いかどうかチェック
				if ( altitude <= 0.174532925 )
				{
					// An altitude at or below 0.174532925 rad (10°) ends the current run, and
					// inPass = false makes the next visible sample open a new entry.
					inPass = false;
					continue;
				}
			}

			// 前回より高ければその時刻を更新
			if ( !inPass )
			{
				// The first visible sample fills rise, peak and set with the same time, azimuth
				// and altitude, so an entry made from a single sample has all three equal.
				PassPrediction prediction = new PassPrediction();
				track.add(prediction);
				prediction.rise.time = current;
				prediction.rise.azimuth = azimuth;
				prediction.rise.altitude = altitude;
				prediction.peak.time = current;
				prediction.peak.azimuth = azimuth;
				prediction.peak.altitude = altitude;
				prediction.set.time = current;
				prediction.set.azimuth = azimuth;
				prediction.set.altitude = altitude;
				inPass = true;			// 開始して最初
			}
			else
			{
				// Later samples in the same run always move set forward, and move peak only when
				// the altitude is strictly higher, so a flat top keeps its earliest time.
				PassPrediction prediction = track.get(track.size() - 1);
				if ( altitude > prediction.peak.altitude )
				{
					prediction.peak.time = current;
					prediction.peak.azimuth = azimuth;
					prediction.peak.altitude = altitude;
				}
				prediction.set.time = current;
				prediction.set.azimuth = azimuth;
				prediction.set.altitude = altitude;
			}
		}		// for time

		// Entries are in time order because samples are taken in ascending time.
		return track;
	}

	// 暗い時間帯のリストをTableに表示
	public void showDarkTable(TableLayout table, List<PassPrediction> darkList)
	{
		// The table is rebuilt from scratch on every refresh.
		table.removeAllViews();
		// An empty list shows a single row holding the R.string.problem_cancel text.
		if ( darkList.size() == 0 )
		{
			// 追加
			TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.star_line_even, null);
			TextView text = row.findViewById(R.id.noDataText);
			text.setText(R.string.problem_cancel);
			table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			return ;
		}

		// Each dark period gets a date row, a header row, then a start row and an end row when
		// those times are present.
		for ( PassPrediction prediction : darkList )
		{
			// 日付
			TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.star_date_line, null);
			TextView text = row.findViewById(R.id.text);
			DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
			format.setTimeZone(storage.getTimeZone());
			// The date comes from the start time when one exists, otherwise from the end time, in
			// full format and the storage time zone.
			if ( prediction.rise.time != null )
				text.setText(format.format(prediction.rise.time));
			else
				text.setText(format.format(prediction.set.time));
			table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// ヘッダ
			row = (TableRow)getLayoutInflater().inflate(R.layout.dark_line_row, null);
			TextView label = row.findViewById(R.id.darkLabel);
			label.setText(getString(R.string.time));
			label = row.findViewById(R.id.magnitude);
			label.setText(getString(R.string.dark_period));
			table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// Times are shown in the locale's short format, converted to the storage time zone.
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			timeFormat.setTimeZone(storage.getTimeZone());

			// 暗くなる時刻
			if ( prediction.rise.time != null )
			{
				row = (TableRow)getLayoutInflater().inflate(R.layout.dark_line_row, null);
				label = row.findViewById(R.id.darkItemLabel);
				label.setText(getString(R.string.rise));
				label = row.findViewById(R.id.darkLabel);
				label.setText(timeFormat.format(prediction.rise.time));	// 時刻
				label = row.findViewById(R.id.magnitude);
				// rise.type holds the event type code of the event that started the dark period,
				// which getEventLabel turns into text.
				label.setText(getEventLabel(prediction.rise.type));
				table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			// 明るくなる時刻
			if ( prediction.set.time != null )
			{				
				row = (TableRow)getLayoutInflater().inflate(R.layout.dark_line_row, null);
				label = row.findViewById(R.id.darkItemLabel);
				label.setText(getString(R.string.set));
				label = row.findViewById(R.id.darkLabel);
				label.setText(timeFormat.format(prediction.set.time));	// 時刻
				label = row.findViewById(R.id.magnitude);
				label.setText(getEventLabel(prediction.set.type));
				table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}

	// 検索対象が見える時間帯のリストをTableに表示
	public void showStarTable(TableLayout table, List<PassPrediction> trackList)
	{
		// Same rebuild as showDarkTable, but for visible passes of the search target.
		table.removeAllViews();
		// When no pass rose above the threshold in the dark periods, this no-data row is shown
		// instead.
		if ( trackList.size() == 0 )
		{
			// 追加
			TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.star_line_even, null);
			TextView text = row.findViewById(R.id.noDataText);
			text.setText(R.string.problem_cancel);
			table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			return ;
		}

		for ( PassPrediction track : trackList )
		{
			// 日付
			TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.star_date_line, null);
			TextView text = row.findViewById(R.id.text);
			DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
			format.setTimeZone(storage.getTimeZone());
			// Each pass is dated by its rise time, which buildTrack sets on every entry it
			// creates.
			text.setText(format.format(track.rise.time));
			table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// ヘッダ
			row = (TableRow)getLayoutInflater().inflate(R.layout.star_line, null);
			TextView label = row.findViewById(R.id.label);
			label.setText(getString(R.string.time));
			label = row.findViewById(R.id.value);
			label.setText(getString(R.string.azimuth));
			label = row.findViewById(R.id.course);
			label.setText(getString(R.string.altitude));
			table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// One short time format, with the storage time zone, is shared by the rise, peak and
			// set rows.
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			timeFormat.setTimeZone(storage.getTimeZone());
			// 出
			{
				row = (TableRow)getLayoutInflater().inflate(R.layout.star_line, null);
				label = row.findViewById(R.id.itemLabel);
				label.setText(getString(R.string.rise));
				label = row.findViewById(R.id.label);
				label.setText(timeFormat.format(track.rise.time));	// 時刻
				label = row.findViewById(R.id.value);				// 方角名
				// The direction name is followed by the truncated azimuth in degrees. For example,
				// 1.0 rad shows as the northeast name followed by "(57)".
				label.setText(String.format(Locale.US, "%s(%d)", getDirectionName(track.rise.azimuth), (int)Math.toDegrees(track.rise.azimuth)));
				label = row.findViewById(R.id.course);				// 高度
				label.setText(String.format(Locale.US, "%d", (int)Math.toDegrees(track.rise.altitude)));
				table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			// 最も高い時刻
			{
				row = (TableRow)getLayoutInflater().inflate(R.layout.star_line, null);
				label = row.findViewById(R.id.itemLabel);
				 label.setText(getString(R.string.peak));
				label = row.findViewById(R.id.label);
				label.setText(timeFormat.format(track.peak.time));			// 時刻
				 label = row.findViewById(R.id.value);				// 方角名
				 label.setText(String.format(Locale.US, "%s(%d)", getDirectionName(track.peak.azimuth), (int)Math.toDegrees(track.peak.azimuth)));
				label = row.findViewById(R.id.course);				// 高度
				label.setText(String.format(Locale.US, "%d", (int)Math.toDegrees(track.peak.altitude)));
				// A peak of 30 degrees or more is highlighted with a red background.
				if ( Math.toDegrees(track.peak.altitude) >= 30 )
					label.setBackgroundColor(AppUtil.getColor(this, R.color.red));
				table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			// 入
			{
				row = (TableRow)getLayoutInflater().inflate(R.layout.star_line, null);
					label = row.findViewById(R.id.itemLabel);
					label.setText(getString(R.string.set));
				label = row.findViewById(R.id.label);
				label.setText(timeFormat.format(track.set.time));		// 時刻
					label = row.findViewById(R.id.value);				// 方角名
					label.setText(String.format(Locale.US, "%s(%d)", getDirectionName(track.set.azimuth), (int)Math.toDegrees(track.set.azimuth)));
					label = row.findViewById(R.id.course);				// 高度
					// The altitude is shown as whole degrees truncated toward zero; for example,
					// 0.2 rad shows as 11.
					label.setText(String.format(Locale.US, "%d", (int)Math.toDegrees(track.set.altitude)));
				table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/**
	 * Maps DarkEvent type codes 1–4 to display strings; any other value gives an empty label.
	 */
	public String getEventLabel(int eventType)
	{
		switch ( eventType )
		{
			case 1: 	return getString(R.string.offset_today);
			case 2: 	return getString(R.string.offset_yesterday);
			case 3: 	return getString(R.string.offset_tomorrow);
			case 4: 	return getString(R.string.offset_before_yesterday);
			default: 	return "";
		}
	}

	// カレンダーを更新（フィルタリング表示）
	public void refreshCalendar(SearchEntry search)
	{
		// 前の月、次の月
		DateFormatSymbols dfs = new DateFormatSymbols();
		// Short month names come from the default locale, and the table is indexed 0–11 to match
		// Calendar.MONTH.
		String[] shortMonths = dfs.getShortMonths();
		int currentMonth = mShowCalendar.get(Calendar.MONTH);
		// Wraps January to December: 0 - 1 = -1, so the month becomes 0 + 11 = 11.
		int prevMonth = currentMonth - 1;
		if ( prevMonth < 0)
			prevMonth = currentMonth + 11;
		Button prevButton = findViewById(R.id.prevButton);
		prevButton.setText(String.format("< %s", shortMonths[prevMonth]));

		// 月の表示
		Button currentMonthButton = findViewById(R.id.rangeButton);
		// Formats the same instant as start and end without a day, so the button shows only the
		// month and year in the storage time zone.
		currentMonthButton.setText(DateUtils.formatDateRange(this, new java.util.Formatter(), mShowCalendar.getTimeInMillis(), mShowCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE 
															| DateUtils.FORMAT_NO_MONTH_DAY	| DateUtils.FORMAT_SHOW_YEAR, storage.getTimeZone().getID()).toString());

		// 次の月
		int nextMonth = currentMonth + 1;
		// Wraps December to January: 11 + 1 = 12, so the month becomes 11 - 11 = 0.
		if ( nextMonth > 11 )
			nextMonth = currentMonth - 11;
		Button nextButton = findViewById(R.id.nextButton);
		nextButton.setText(String.format("%s >", shortMonths[nextMonth]));

		double latitude = storage.getLatitude();
		double longitude = storage.getLongitude();
		double sinLatitude = storage.getSinLatitude();
		double cosLatitude = storage.getCosLatitude();
		Calendar calendar = Calendar.getInstance(storage.getTimeZone());
		// A copy is stepped day by day so that mShowCalendar itself is not moved.
		calendar.setTime(mShowCalendar.getTime());	// 表示月の初日の時刻
		Date monthFirst = new Date();
		monthFirst.setTime(calendar.getTimeInMillis());

		// A single Date is reused as the start of each day's window.
		Date past = new Date();

		// 太陽と月のイベントを集める
		// 1: 太陽が-18度より下へ, 2: 太陽が-18度より上へ, 3: 月の入, 4: 月の出
		List<DarkEvent> eventList = new ArrayList<>();
		// Only the day-0 altitudes are kept; they seed the sun and moon state at the month's first
		// instant.
		double firstSunAltitude = 0;
		double firstMoonAltitude = 0;
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Runs maxDays + 1 times, from day 0 to maxDays inclusive, so a 30-day month scans 31
		// one-day windows and reaches into the next month's first day.
		for ( int day = 0 ; day <= maxDays ; day++ )
		{
			// 天文薄明
			past.setTime(calendar.getTimeInMillis());
			// The sun search stores its results in mSunRise and mSunSet, which must be read before
			// the next call overwrites them.
			computeSunCrossings(past, latitude, longitude, sinLatitude, cosLatitude);
			if ( day == 0 )
				firstSunAltitude = mSunAltitude;
			if ( mSunRise != null )
				eventList.add(new DarkEvent(mSunRise, 2));
			if ( mSunSet != null )
				eventList.add(new DarkEvent(mSunSet, 1));

			// 月の出・月の入
			computeMoonCrossings(past, latitude, longitude, sinLatitude, cosLatitude);
			if ( day == 0 )
				firstMoonAltitude = mMoonAltitude;
			if ( mMoonSet != null )
				eventList.add(new DarkEvent(mMoonSet, 3));
			if ( mMoonRise != null )
				eventList.add(new DarkEvent(mMoonRise, 4));

			// Each window starts at the next local midnight, so consecutive windows meet end to
			// end.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Events from all days are sorted by time, so the state replay sees them in the order they
		// happen.
		Collections.sort(eventList, new Comparator<DarkEvent>()
		{
			public int compare(DarkEvent event1, DarkEvent event2)
			{
				return event1.time.compareTo(event2.time);
			}
		});

		// 0x01: 太陽が出ている, 0x02: 月が出ている（0なら暗い）
		int stateBefore = 0;
		// The starting state compares the altitudes at the month's first instant with those the
		// bits stand for: -18 degrees for the sun, the horizon for the moon (ignored for comets).
		if ( firstSunAltitude + TWILIGHT_ANGLE > 0 )
			stateBefore |= 0x01;
		if ( firstMoonAltitude > 0 && (search == null || search.category != 10) )
			stateBefore |= 0x02;
		// stateBefore holds the state before the current event and stateAfter the state after
		// it. A change from nonzero to zero starts a dark period, and a change from zero to
		// nonzero ends it. stateBefore is advanced at the bottom of the loop.
		int stateAfter = stateBefore;

		Date darkStart = new Date();
		// If the month starts dark, the first dark span begins at the month's first instant.
		if ( stateBefore == 0x00 )	// 月の初日から暗い
			darkStart.setTime(monthFirst.getTime());

		// 暗い時間帯のリスト
		List<PassPrediction> darkList = new ArrayList<>();
		// Filled only in search mode, with passes from every dark span.
		List<PassPrediction> trackList = new ArrayList<>();
		// Dark period being built in list mode; it is added to darkList and replaced once its end
		// is seen.
		PassPrediction current = new PassPrediction();

		for ( DarkEvent event : eventList )
		{
			DebugLog.log("check1", "darkEvent " + String.valueOf(event.type) + " " + event.time.toString());
			// Type 1 clears the sun bit, type 2 sets it, type 3 clears the moon bit and type 4
			// sets it. For example, from state 0x03, events 1 then 3 give 0x02 and then 0x00.
			if ( event.type == 1 )
				stateAfter &= 0xFFFFFFFE;
			else if ( event.type == 2 )
				stateAfter |= 0x01;
			else if ( event.type == 3 )
				stateAfter &= 0xFFFFFFFD;
			else if ( event.type == 4 )
				stateAfter |= 0x02;

			// 彗星の場合は、月のイベントは除外
			if ( search != null && search.category == 10 )
				stateAfter &= 0xFFFFFFFD;

			// A dark period starts at the event that takes the state to zero.
			if ( stateBefore != 0x00 && stateAfter == 0x00 )
			{
				DebugLog.log("check1", "暗くなった");
				darkStart.setTime(event.time.getTime());

				// 暗い時間帯の一覧のときは開始時刻を記録
				if ( search == null )
				{
					// A copy of the time is stored so that later changes to event objects do not
					// affect the entry.
					current.rise.time = new Date(event.time.getTime());
					// type receives the event type code 1–4, and getEventLabel turns it into
					// the label shown beside the time.
					current.rise.type = event.type;
				}
			}
			else if ( stateBefore == 0x00 && stateAfter != 0x00 )
			{
				DebugLog.log("check1", "明るくなった");

				// 検索対象があるとき
				if ( search != null )
				{
					// Visible passes of the search target are computed only inside this dark
					// period, from darkStart up to the event that ended it.
					List<PassPrediction> list = buildTrack(search, darkStart, event.time);
					// Search mode collects the target's passes for each completed dark span.
					trackList.addAll(list);
				}
				else
				{
					// 終了時刻を記録
					if ( current.rise.time != null )
					{
						// An entry is kept only when its start was also recorded, so a dark period
						// already under way at the month's first instant is not listed.
						current.set.time = new Date(event.time.getTime());
						current.set.type = event.type;
						darkList.add(current);
						// A fresh object is made so the next dark period does not overwrite the
						// one just added.
						current = new PassPrediction();
					}
				}
			}
			// The state after this event becomes the state before the next one.
			stateBefore = stateAfter;
		}

		// 暗いまま最終日になった場合
		if ( stateBefore == 0x00 && search != null )
		{
			// 検索範囲の終わり
			Date searchEnd = new Date();
			// The end of the search range is the month's first instant plus maxDays + 1 fixed
			// 24-hour days; for a 31-day month, that is 32 days later.
			searchEnd.setTime(monthFirst.getTime() + DateUtils.DAY_IN_MILLIS * (maxDays + 1));

			// Passes for the span that is still dark when the events run out are searched up to
			// that end.
			List<PassPrediction> list = buildTrack(search, darkStart, searchEnd);
			trackList.addAll(list);
		}

		// Tableの設定
		TableLayout table = findViewById(R.id.table1);
		// List mode stretches 3 columns and track mode stretches 4, matching the rows each table
		// inflates.
		if ( search == null )
		{
			for ( int col = 0 ; col < 3 ; col++ )
				table.setColumnStretchable(col, true);
			showDarkTable(table, darkList);
		}
		else
		{
			for ( int col = 0 ; col < 4 ; col++ )
				table.setColumnStretchable(col, true);
			showStarTable(table, trackList);
		}
	}

	@Override
	protected void onResume()
	{
		// The listener is registered while the activity is in the foreground, at the UI delivery
		// rate.
		super.onResume();

		// 照度センサーの登録
		mSensorManager.registerListener(mLightSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), 
										SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Unregistering here pairs with the registration in onResume, so readings stop while the
		// activity is paused.
		mSensorManager.unregisterListener(mLightSensorListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		DebugLog.log("check1", "DarkSkyActivity onSaveInstanceState");
		// The month is saved as epoch milliseconds and restored with setTimeInMillis.
		outState.putLong("mShowCalendar", mShowCalendar.getTimeInMillis());			// 表示しているカレンダー
		if ( mSearchStarName != null )
		{
			outState.putInt("mSearchStarName.mCategory", mSearchStarName.category);
			outState.putInt("mSearchStarName.mIndex", mSearchStarName.index);
			outState.putString("mSearchStarName.mName", mSearchStarName.name);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		DebugLog.log("check1", "DarkSkyActivity onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);

		// -1 is used as the "not saved" default, so the current month is kept when no value was
		// stored.
		long showCalendar = savedInstanceState.getLong("mShowCalendar", -1);
		if ( showCalendar != -1 )	// 初期値は-1
			mShowCalendar.setTimeInMillis(showCalendar);

		// The search entry is saved only when one exists, so a missing category means list mode.
		int category = savedInstanceState.getInt("mSearchStarName.mCategory", -1);
		if ( category != -1 )
		{
			int index = savedInstanceState.getInt("mSearchStarName.mIndex", -1);
			String name = savedInstanceState.getString("mSearchStarName.mName", "");
			// The entry is rebuilt from its category, index and name, and the index must still
			// point at the same object in the SkyModel collections.
			mSearchStarName = new SearchEntry(category, index, name);
			((TextView)findViewById(R.id.search_star_name_text)).setText(mSearchStarName.name);
		}

		// Recomputes with the restored month and target, because the values restored here can
		// differ from those used in onCreate.
		refreshCalendar(mSearchStarName);
	}

	// 検索データリスト作成
	private List buildSearchList()
	{
		// index counts every element of a collection, including skipped ones with empty names, so
		// SearchEntry.index always points at the position buildTrack reads. Names come from
		// iauName when getIAUName() is on and from localName otherwise.
		List<SearchEntry> list = new ArrayList<SearchEntry>();
		// The category codes used here (1, 2, 3, 6, 8, 9, 10) are the same codes buildTrack
		// branches on.
		SkyModel model = storage.getSky();

		// 恒星
		int index = 0;
		// Stars whose selected name is an empty string are skipped.
		for ( CelestialBody star : model.stars )
		{
			if ( storage.getIAUName() )
			{
				if ( !"".equals(star.iauName) )
				{
					SearchEntry entry = new SearchEntry(1, index, star.iauName);
					list.add(entry);
				}
			}
			else
			{
				if ( !"".equals(star.localName) )
				{
					SearchEntry entry = new SearchEntry(1, index, star.localName);
					list.add(entry);
				}
			}
			// The index is advanced even for skipped elements.
			index++;
		}

		// 小惑星
		index = 0;
		for ( AsteroidData constellationName : model.constellationNames )
		{
			if ( storage.getIAUName() )
			{
				if ( !"".equals(constellationName.iauName) )
				{
					SearchEntry entry = new SearchEntry(2, index, constellationName.iauName);
					list.add(entry);
				}
			}
			else
			{
				if ( !"".equals(constellationName.localName) )
				{
					SearchEntry entry = new SearchEntry(2, index, constellationName.localName);
					list.add(entry);
				}
			}
			index++;
		}

		// 惑星
		index = 0;
		for ( Planet planet : model.planets )
		{
			if ( storage.getIAUName() )
			{
				if ( !"".equals(planet.iauName) )
				{
					SearchEntry entry = new SearchEntry(3, index, planet.iauName);
					list.add(entry);
				}
			}
			else
			{
				if ( !"".equals(planet.localName) )
				{
					SearchEntry entry = new SearchEntry(3, index, planet.localName);
					list.add(entry);
				}
			}
			index++;
		}

		// 彗星
		if ( storage.showComet )		// 彗星
		{
			// Comets are offered only when the showComet setting is on, and they are counted from
			// 0 on their own.
			index = 0;
			for ( Comet comet : model.comets )
			{
				if ( storage.getIAUName() )
				{
					if ( !"".equals(comet.iauName) )
					{
						SearchEntry entry = new SearchEntry(10, index, comet.iauName);
						list.add(entry);
					}
				}
				else
				{
					if ( !"".equals(comet.localName) )
					{
						SearchEntry entry = new SearchEntry(10, index, comet.localName);
						list.add(entry);
					}
				}
				index++;
			}
		}

		// メシエ天体
		if ( storage.getMessier() )			// メシエ
		{
			index = 0;
			for ( CelestialBody messier : model.messierObjects )
			{
				// A Messier object always gets its iauName. When not IAU-only and localName
				// differs, a second entry with the same index is added, so one object can appear
				// twice under different names.
				if ( storage.getIAUName() )		// 国際標準名のみ
				{
					SearchEntry entry = new SearchEntry(6, index, messier.iauName);
					list.add(entry);
				}
				else
				{
					SearchEntry entry = new SearchEntry(6, index, messier.iauName);
					list.add(entry);
					if ( !messier.localName.equals(messier.iauName) )
					{
						entry = new SearchEntry(6, index, messier.localName);
						list.add(entry);
					}
				}
				index++;
			}
		}

		// 銀河赤道
		if ( storage.getGalacticEquator() )	// 銀河赤道
		{
			// Index 0 is a placeholder, because buildTrack reads model.galacticCenter directly for
			// category 8.
			SearchEntry entry = new SearchEntry(8, 0, model.galacticCenter.localName);
			list.add(entry);
		}

		// ユーザ検索
		if ( model.highlighted != null )
		{
			// A highlighted object is listed only when one is set, and it is read directly from
			// model.highlighted.
			SearchEntry entry = new SearchEntry(9, 0, model.highlighted.localName);
			list.add(entry);
		}

		// アルファベット順
		Collections.sort(list, new StarNameComparator());

		// Returns entries sorted by StarNameComparator, which compares their toString text.
		return list;
	}

	// static inner class doesn't hold an implicit reference to the outer class
	static class StarNameComparator implements Comparator<SearchEntry>
	{
		/**
		 * Orders entries by String.compareTo on toString(), which compares UTF-16 code units, so
		 * the order is case-sensitive and does not follow locale collation.
		 */
		public int compare(SearchEntry o1, SearchEntry o2)
		{
			return o1.toString().compareTo(o2.toString());
		}
	}
}
