/*
 * Shows a month grid of moon phases, where each day cell holds the date number and a MoonPhaseView
 * drawn from an angle that getPhaseAngle derives from the moon's ecliptic longitude and the sun's
 * direction. The field calendar holds the displayed month at day 1, 12:00. The previous and next
 * buttons, the date picker behind the middle button and horizontal flings all move it and then
 * call refreshCalendar, which rebuilds the weekday header and a six-row grid from scratch.
 * onCreate sets theme, insets, an ad banner and the starting month from saved preferences.
 * onResume and onPause add and remove a light-sensor listener that, in night mode, hides the
 * screen view in the dark.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdSize;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

public class MoonCalendarActivity extends CustomActivity {
    /**
     * Shared by every getPhaseAngle call; its earth and moon positions are overwritten for each
     * day drawn.
     */
    private SkyModel model;
    /**
     * Displayed month, kept at day 1 because refreshCalendar clones it and treats the clone as the
     * first day of the month.
     */
    Calendar calendar;
    private GestureDetector gestureDetector;
    /**
     * Mirrors the screen view's visibility so the sensor listener only calls setVisibility when
     * the state actually changes.
     */
    private boolean viewVisible = true;
    private SensorManager sensorManager = null;
    private SensorEventListener lightListener = null;
    /**
     * Last light-sensor reading in lux.
     */
    private float lux = 100;

    /**
     * Insets of the types passed to getInsets become margins of the content view. This requires
     * MarginLayoutParams, otherwise ClassCastException.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() |
                        WindowInsetsCompat.Type.displayCutout()
        );
        // 余白にマージンを指定することで保護領域を回避
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = bars.top;
        mlp.leftMargin = bars.left;
        mlp.bottomMargin = bars.bottom;
        mlp.rightMargin = bars.right;
        v.setLayoutParams(mlp);
        // ここでは消費されたことを明示します
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * The earth position must be computed first, because both the direction below and
     * computePosition read it. A negative result is raised by 2PI until it is at least 0. A
     * result above 2PI is reduced only once.
     */
    public double getPhaseAngle(final Date date) {
        // 地球の位置を求める
        model.earth.computePosition(date);

        // 地球から見た太陽の方向は地球の座標の符号を反転して求める
        double x = -model.earth.x;
        double y = -model.earth.y;
        // At an exact ecliptic pole the longitude is undefined, so 0 is used; otherwise atan2
        // gives the sun's longitude in -PI..PI.
        double sunLongitude = Math.atan2(-model.earth.z, Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0))) == Math.PI / 2.0
                ? 0.0 : Math.atan2(y, x);

        // The moon's position is taken relative to the earth position computed just above.
        model.moon.computePosition(date, model.earth);
        // Moon longitude minus sun longitude. For example, moon 0.5 and sun 6.0 give -5.5, which
        // the loop below lifts to about 0.78.
        double phase = model.moon.eclipticLongitude - sunLongitude;
        if (phase > Math.PI * 2.0) {
            phase -= Math.PI * 2.0;
        }
        while (phase < 0.0) {
            phase += Math.PI * 2.0;
        }
        return phase;
    }

    /**
     * 指定した日付時刻が今日かどうかの判定
     *
     * @param date 判定する日付時刻
     * @return 指定した日付時刻が今日ならtrue、そうでないならfalse
     */
    public boolean isToday(Calendar date) {
        // Today is taken in the stored time zone, while date's fields are read in date's own zone.
        Calendar today = Calendar.getInstance(storage.getTimeZone());
        return date.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                date.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                date.get(Calendar.DATE) == today.get(Calendar.DATE);
    }

    public void refreshCalendar() {
        // Short month names of the default locale, indexed 0..11 like Calendar.MONTH.
        String[] months = new DateFormatSymbols().getShortMonths();
        int month = calendar.get(Calendar.MONTH);
        Button buttonPrevious;
        buttonPrevious = findViewById(R.id.buttonPrevious);
        // The index wraps so that January (0) shows December (11) on the previous button.
        buttonPrevious.setText(String.format("< %s", months[(month - 1 >= 0) ? month - 1 : month + 11]));
        Button buttonCurrent = findViewById(R.id.buttonCurrent);
        // FORMAT_NO_MONTH_DAY leaves only the month and year on the middle button.
        buttonCurrent.setText(DateUtils.formatDateTime(this, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));
        Button buttonNext;
        buttonNext = findViewById(R.id.buttonNext);
        // The index wraps so that December (11) shows January (0) on the next button.
        buttonNext.setText(String.format("%s >", months[(month + 1 <= 11) ? month + 1 : month -11]));
        // 曜日名を設定
        final String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        LinearLayout layoutCalendarWeek = findViewById(R.id.layout_calendar_week);
        // The header is rebuilt on every refresh, so old cells must be removed first.
        layoutCalendarWeek.removeAllViews();
        int textColor = AppUtil.getColor(this, R.color.colorMoonCalendarText);
        int borderColor = AppUtil.getColor(this, R.color.colorMoonCalendarBorder);
        if (storage.getNightMode()) {
            textColor = AppUtil.toNightColor(textColor);
            borderColor = AppUtil.toNightColor(borderColor);
        }
        for (int i = 1; i <= 7; i++) {
            RelativeLayout relativeLayout = new RelativeLayout(this);
            // Zero width with weight 1 gives the seven columns equal width.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            relativeLayout.setLayoutParams(layoutParams);
            layoutCalendarWeek.addView(relativeLayout);
            TextView textView = new TextView(this);
            textView.setText(weekdays[i]);
            textView.setTextColor(textColor);
            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            textView.setLayoutParams(textLayoutParams);
            relativeLayout.addView(textView);
        }

        // 1日の開始曜日を取得
        final Calendar firstDate = (Calendar) calendar.clone();
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives the zero-based column of day 1.
        final int firstDayOfWeek = firstDate.get(Calendar.DAY_OF_WEEK) - 1;
        // 今月の最終日の次のセル位置を取得
        int lastDay = firstDayOfWeek + firstDate.getActualMaximum(Calendar.DAY_OF_MONTH);

        // カレンダー部分の生成
        LinearLayout layoutCalendarDate = findViewById(R.id.layout_calendar_date);
        layoutCalendarDate.removeAllViews();
        int counter = 0;
        // Six rows of seven cells (42) cover the largest case, day 1 on Saturday (column 6) plus
        // 31 days, which ends at cell 37.
        for (int i = 0; i < 6; i++) {
            LinearLayout horizontal = new LinearLayout(this);
            horizontal.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1.0f);
            horizontal.setLayoutParams(layoutParams);
            layoutCalendarDate.addView(horizontal);
            // A separator line is drawn only above rows that begin before the month ends; rows
            // entirely after the last day get none.
            if (counter < lastDay) {
                View v = new View(this);
                v.setBackgroundColor(borderColor);
                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                v.setLayoutParams(separatorParams);
                layoutCalendarDate.addView(v);
            }
            for (int j = 0; j < 7; j++) {
                // Cells before day 1 and from lastDay onward become blank spacers.
                if (firstDayOfWeek <= counter && counter < lastDay) {
                    LinearLayout vertical = new LinearLayout(this);
                    vertical.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams verticalParams =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    vertical.setLayoutParams(verticalParams);
                    horizontal.addView(vertical);
                    TextView day = new TextView(this);
                    day.setGravity(Gravity.CENTER);
                    day.setText(String.format("%d", firstDate.get(Calendar.DAY_OF_MONTH)));
                    day.setTextColor(textColor);
                    // The highlight compares year, month and day, so the noon time of firstDate
                    // does not matter.
                    if (isToday(firstDate)) {
                        day.setBackgroundColor(Color.WHITE);
                        day.setTextColor(Color.BLACK);
                    }
                    LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    day.setLayoutParams(dayParams);
                    vertical.addView(day);
                    // moon
                    Date date = firstDate.getTime();
                    // Each cell recomputes earth and moon positions at noon of that day, because
                    // firstDate keeps the 12:00 set in calendar.
                    double beta = getPhaseAngle(date);
                    MoonPhaseView moonPhase = new MoonPhaseView(this);
                    moonPhase.setBeta(beta);
                    LinearLayout.LayoutParams moonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1.0f);
                    moonPhase.setLayoutParams(moonParams);
                    vertical.addView(moonPhase);
                    // firstDate advances only on filled cells, so it always holds the date of the
                    // next cell to draw.
                    firstDate.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    // The spacer has the same weight as a day cell, which keeps columns aligned in
                    // partial rows.
                    View space = new View(this);
                    LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    space.setLayoutParams(spaceParams);
                    horizontal.addView(space);
                }
                counter++;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model must exist before refreshCalendar runs at the end of onCreate.
        model = new SkyModel(this, 2);
        if (storage.getNightMode())
            setTheme(R.style.AppTheme_NoActionBar_Night);
        setContentView(R.layout.activity_mooncalendar);
        // ステータスバーやナビゲーションバーなど、システムバーの領域を避ける
        // ここでは余白をコンテンツのマージンに設定
        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, MoonCalendarActivity::applyWindowInsets);
        if (Build.VERSION.SDK_INT >= 30) {
            final View decorView = getWindow().getDecorView();
            final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decorView);
            controller.setAppearanceLightStatusBars(!AppUtil.isDarkMode(this));
        }
        int adCompany = storage.AdCompany;
        if (adCompany == Storage.ADCOMPANY_ADMOB) {
            AdSize adSize = AppUtil.getAdSize(this);
            addAdMobBanner(this, AppUtil.getAdUnitId(this, storage.getAdUnitId()), adSize);
        }
        else if (adCompany == Storage.ADCOMPANY_UNITYADS) {
            addUnityBanner(getString(R.string.unityAdBannerMoonCalendar));
        }
        ScreenView viewScreen = findViewById(R.id.screenViewMoonCalendar);
        viewScreen.setScreenId("MoonCalendar");

        // The RTL flag is stored here and read by the fling handler to reverse swipe direction.
        storage.setRTL(isRtlLanguage(this));
        storage.setDateTime(prefs.getBoolean("dateTime", false));
        Calendar savedCalendar = Calendar.getInstance();
        // If no date is saved, the current time is used as the default.
        long millis = prefs.getLong("calendar", savedCalendar.getTimeInMillis());
        savedCalendar.setTimeInMillis(millis);
        storage.setCalendar(savedCalendar);

        // The saved date is used only when the dateTime preference is on; otherwise the current
        // date is used.
        if (storage.getDateTime()) {
            calendar = (Calendar) savedCalendar.clone();
        } else {
            calendar = Calendar.getInstance();
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // Setting day 1 at 12:00 gives refreshCalendar its starting day and fixes the hour used
        // for every phase.
        calendar.set(year, month, 1, 12, 0);

        Button buttonPrevious;
        buttonPrevious = findViewById(R.id.buttonPrevious);
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled for 400 ms so that rapid repeated taps are dropped.
                buttonPrevious.setEnabled(false);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonPrevious.setEnabled(true);
                    }
                }, 400);
                // Adding months to day 1 never clamps the day, so calendar stays at the first of
                // the month.
                calendar.add(Calendar.MONTH, -1);
                refreshCalendar();
            }
        });
        Button buttonNext;
        buttonNext = findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonNext.setEnabled(false);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonNext.setEnabled(true);
                    }
                }, 400);
                calendar.add(Calendar.MONTH, 1);
                refreshCalendar();
            }
        });
        Button buttonCurrent;
        buttonCurrent = findViewById(R.id.buttonCurrent);
        buttonCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonCurrent.setEnabled(false);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonCurrent.setEnabled(true);
                    }
                }, 400);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int date = calendar.get(Calendar.DATE);
                DatePickerDialog dialog;
                // The picker theme follows the system night setting, not the app's stored night
                // mode.
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_NO) {
                    dialog = new DatePickerDialog(
                            MoonCalendarActivity.this,
                            AlertDialog.THEME_HOLO_LIGHT,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker picker, int year, int month, int day) {
                                    // The chosen day is discarded: the month is kept at day 1 with
                                    // the stored hour and minute and seconds set to 0.
                                    calendar.set(year, month, 1, calendar.get(Calendar.HOUR_OF_DAY),
                                            calendar.get(Calendar.MINUTE), 0);
                                    refreshCalendar();
                                }
                            }, year, month, date);
                } else {
                    dialog = new DatePickerDialog(
                            MoonCalendarActivity.this,
                            AlertDialog.THEME_HOLO_DARK,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker picker, int year, int month, int day) {
                                    calendar.set(year, month, 1, calendar.get(Calendar.HOUR_OF_DAY),
                                            calendar.get(Calendar.MINUTE), 0);
                                    refreshCalendar();
                                }
                            }, year, month, date);
                }
                DatePicker datePicker = dialog.getDatePicker();
                Calendar max = Calendar.getInstance();
                // The picker is limited to dates from 1900-01-01 to 2099-12-31.
                max.set(2099, 11, 31);
                datePicker.setMaxDate(max.getTimeInMillis());
                Calendar min = Calendar.getInstance();
                min.set(1900, 0, 1);
                datePicker.setMinDate(min.getTimeInMillis());
                dialog.updateDate(year, month, date);
                dialog.show();
            }
        });

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            //ジェスチャー開始時
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture from its first event, so later move and up
                // events keep arriving and a fling can be detected.
                return true;
            }

            //ジェスチャーが終了しなかったロングクリック時
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            //フリック時に月を切り替える
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Direction is judged by X alone, so a mostly vertical fling also changes month,
                // and an equal X counts as leftward. A rightward fling goes back a month in
                // left-to-right layouts and forward in right-to-left ones.
                if (e2.getX() > e1.getX()) {
                    if (storage.getRTL()) {
                        calendar.add(Calendar.MONTH, 1);
                    } else {
                        calendar.add(Calendar.MONTH, -1);
                    }
                    refreshCalendar();
                } else {
                    if (storage.getRTL()) {
                        calendar.add(Calendar.MONTH, -1);
                    } else {
                        calendar.add(Calendar.MONTH, 1);
                    }
                    refreshCalendar();
                }
                return true;
            }

            //ダブルタップで実行
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double taps are consumed with no action.
                return true;
            }

            //ダブルタップ中のイベント時
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
        });
        // ライトセンサー初期化
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        lightListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // 暗い場所ではナイトモード時に画面表示を隠す
                if (event.sensor.getType() != Sensor.TYPE_LIGHT) return;
                lux = event.values[0];
                DebugLog.log("lux: " + lux);
                if (storage.getNightMode()) {
                    // In night mode the view shows above 10 lux and hides at 10 lux or below.
                    if (lux > 10) {
                        if (!viewVisible) {
                            findViewById(R.id.screenViewMoonCalendar).setVisibility(View.VISIBLE);
                            viewVisible = true;
                        }
                    } else {
                        if (viewVisible) {
                            findViewById(R.id.screenViewMoonCalendar).setVisibility(View.INVISIBLE);
                            viewVisible = false;
                        }
                    }
                } else {
                    // Outside night mode, a view hidden earlier is always shown again.
                    if (!viewVisible) {
                        findViewById(R.id.screenViewMoonCalendar).setVisibility(View.VISIBLE);
                        viewVisible = true;
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        refreshCalendar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener on pause stops sensor updates while the activity is in the
        // background.
        sensorManager.unregisterListener(lightListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that arrive before onCreate has built the detector are reported as unhandled.
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(event);
        } else {
            return false;
        }
    }
}
