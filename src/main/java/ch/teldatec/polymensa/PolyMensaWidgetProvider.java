/*
 * Drives the home-screen widget. It builds the widget's RemoteViews, scales text and padding to
 * the widget's size, and wires taps to open the app, open a tapped dish, toggle the meal period or
 * refresh. Lunch or dinner comes from an override mode stored in shared preferences, falling back
 * to the Zurich clock when the mode is automatic. Toggle, refresh and clock-change broadcasts
 * first update preferences and then call triggerUpdateAll. That call redraws every placed widget
 * and tells each list adapter to reload. Sizes are cached per widget ID, so a redraw without size
 * options still has dimensions.
 */
package ch.teldatec.polymensa;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PolyMensaWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_TOGGLE_PERIOD = "ch.teldatec.polymensa.ACTION_TOGGLE_PERIOD";
    public static final String ACTION_REFRESH = "ch.teldatec.polymensa.ACTION_REFRESH";
    public static final String PREFS_NAME = "PolyMensaWidgetPrefs";
    public static final String KEY_OVERRIDE_MODE = "override_mode";
    public static final String KEY_FORCE_REFRESH = "force_refresh";

    /**
     * Called from the app and from broadcasts; with no widgets placed it returns before touching
     * any list adapter.
     */
    public static void triggerUpdateAll(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName provider = new ComponentName(context, PolyMensaWidgetProvider.class);
            int[] widgetIds = manager.getAppWidgetIds(provider);
            if (widgetIds == null || widgetIds.length == 0) return;
            for (int id : widgetIds) {
                updateSingleWidget(context, manager, id);
            }
            // Makes each widget's list adapter reload its data after the views are redrawn.
            manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_list);
        } catch (Throwable ignored) {}
    }

    /**
     * Mode 1 forces lunch and mode 2 forces dinner; mode 0 or any other value uses Zurich time,
     * where 14:00 and later counts as dinner, so 13:59 gives lunch and 14:00 gives dinner.
     */
    public static boolean isDinnerPeriod(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int mode = prefs.getInt(KEY_OVERRIDE_MODE, 0);
        if (mode == 1) return false;
        if (mode == 2) return true;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zurich"));
        return cal.get(Calendar.HOUR_OF_DAY) >= 14;
    }

    /**
     * 0 means automatic; here it only decides whether the period label gets the auto marker.
     */
    public static int getOverrideMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_OVERRIDE_MODE, 0);
    }

    /**
     * Returns {width, height} in dp. Null options are fetched from the manager. If either side is
     * still zero, it falls back to this widget's saved size, then to the last size saved for any
     * widget, then to 320 by 420.
     */
    public static int[] getWidgetSizeDp(Context context, AppWidgetManager manager, int appWidgetId, Bundle options) {
        if (options == null) {
            options = manager.getAppWidgetOptions(appWidgetId);
        }

        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int widthDp = 0;
        int heightDp = 0;

        if (options != null) {
            int srcMinW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int srcMaxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
            int srcMinH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            int srcMaxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);

            // Portrait: prefer min width and max height. Landscape: prefer max width and min height.
            widthDp = isLandscape ? ((srcMaxW > 0) ? srcMaxW : srcMinW) : ((srcMinW > 0) ? srcMinW : srcMaxW);
            heightDp = isLandscape ? ((srcMinH > 0) ? srcMinH : srcMaxH) : ((srcMaxH > 0) ? srcMaxH : srcMinH);
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Only a complete pair is stored, so a zero side never overwrites a good cached size;
        // last_w and last_h give widgets without their own entry a starting size.
        if (widthDp > 0 && heightDp > 0) {
            prefs.edit()
                .putInt("w_" + appWidgetId, widthDp)
                .putInt("h_" + appWidgetId, heightDp)
                .putInt("last_w", widthDp)
                .putInt("last_h", heightDp)
                .apply();
        } else {
            widthDp = prefs.getInt("w_" + appWidgetId, prefs.getInt("last_w", 320));
            heightDp = prefs.getInt("h_" + appWidgetId, prefs.getInt("last_h", 420));
        }

        return new int[]{widthDp, heightDp};
    }

    /**
     * Bounds v to the range [min, max]; this assumes min is not greater than max.
     */
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes the standard widget broadcasts to onUpdate and the other
        // callbacks; the custom actions are handled below.
        super.onReceive(context, intent);

        // A null intent yields an empty action, which matches none of the branches.
        String action = intent != null ? intent.getAction() : "";
        if (ACTION_TOGGLE_PERIOD.equals(action)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int mode = prefs.getInt(KEY_OVERRIDE_MODE, 0);
            // Cycles automatic 0 to forced lunch 1 to forced dinner 2, then back to 0.
            mode = (mode + 1) % 3;
            prefs.edit().putInt(KEY_OVERRIDE_MODE, mode).apply();
            triggerUpdateAll(context);
            return;
        }

        if (ACTION_REFRESH.equals(action)) {
            // The flag is written before the redraw, so it is already in preferences when the
            // lists reload.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_FORCE_REFRESH, true)
                .apply();
            triggerUpdateAll(context);
            return;
        }

        // Date, time and time zone changes can move the lunch/dinner boundary and the shown date,
        // so they force the same refresh as the button.
        if (Intent.ACTION_DATE_CHANGED.equals(action)
            || Intent.ACTION_TIME_CHANGED.equals(action)
            || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_FORCE_REFRESH, true)
                .apply();
            triggerUpdateAll(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateSingleWidget(context, manager, appWidgetId);
        }
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, manager, appWidgetId, newOptions);
        // Records the size from newOptions so the cache holds it before updateSingleWidget reads
        // sizes again.
        getWidgetSizeDp(context, manager, appWidgetId, newOptions);
        updateSingleWidget(context, manager, appWidgetId);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    public static void updateSingleWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_polymensa);

            int[] size = getWidgetSizeDp(context, manager, appWidgetId, null);
            int widthDp = size[0];
            int heightDp = size[1];

            // Example with the 320 by 420 fallback: scaleW is 1.032 and scaleH is 1.0, blending to
            // 1.0145, so the title gets about 16.2sp. A 250 by 300 widget clamps to 0.84 and 0.85,
            // blends to 0.8455, and is raised to 0.86.
            float scaleW = clamp(widthDp / 310f, 0.84f, 1.38f);
            float scaleH = clamp(heightDp / 420f, 0.85f, 1.42f);
            // Weighted blend of width and height scale, clamped to a moderate range.
            float scale = clamp(scaleW * 0.45f + scaleH * 0.55f, 0.86f, 1.35f);

            float density = context.getResources().getDisplayMetrics().density;
            // Scaled padding is bounded to 8 to 16 dp, then converted to pixels; at scale 0.86 and
            // density 2, 8.6 dp rounds to 17 px.
            int pad = Math.round(clamp(10f * scale, 8f, 16f) * density);
            views.setViewPadding(R.id.widget_root, pad, pad, pad, pad);

            // Each text size is scaled from its own base and bounded separately, so small widgets
            // keep a minimum size and large ones stop at a maximum.
            views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, clamp(16f * scale, 14f, 22f));
            views.setTextViewTextSize(R.id.widget_subtitle, TypedValue.COMPLEX_UNIT_SP, clamp(10.5f * scale, 9.5f, 14f));
            views.setTextViewTextSize(R.id.btn_period, TypedValue.COMPLEX_UNIT_SP, clamp(10.5f * scale, 9.5f, 13.5f));
            views.setTextViewTextSize(R.id.btn_refresh, TypedValue.COMPLEX_UNIT_SP, clamp(12.5f * scale, 11f, 16f));

            TimeZone zurich = TimeZone.getTimeZone("Europe/Zurich");
            // German day and month names with date and time, always in Zurich time whatever the
            // device's zone.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd. MMM · HH:mm", Locale.GERMAN);
            sdf.setTimeZone(zurich);
            String dateStr = sdf.format(new Date());
            // The auto marker appears only in mode 0; forced modes show the period alone.
            String periodLabel = (isDinnerPeriod(context) ? "🌙 ABEND" : "☀️ MITTAG")
                + (getOverrideMode(context) == 0 ? " (AUTO)" : "");

            views.setTextViewText(R.id.widget_subtitle, "ETH Polyterrasse · " + dateStr);
            views.setTextViewText(R.id.btn_period, periodLabel);

            Intent serviceIntent = new Intent(context, PolyMensaWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Extras are ignored when intents are compared, so putting the intent's own URI into
            // its data makes each widget ID's intent distinct and gives it its own list adapter.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.widget_list, serviceIntent);
            // widget_empty is shown in place of the list while it has no items.
            views.setEmptyView(R.id.widget_list, R.id.widget_empty);

            Intent openIntent = new Intent(context, MainActivity.class);
            openIntent.setPackage(context.getPackageName());
            openIntent.setAction("ch.teldatec.polymensa.ACTION_OPEN_MAIN");
            PendingIntent openPendingIntent = PendingIntent.getActivity(
                context,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.header_title_box, openPendingIntent);

            Intent dishIntent = new Intent(context, MainActivity.class);
            dishIntent.setPackage(context.getPackageName());
            dishIntent.setAction("ch.teldatec.polymensa.ACTION_OPEN_DISH");
            // On Android 12 (API 31) and up the template must be mutable so each list item's
            // fill-in intent can merge its own extras into it. Request codes 0 to 3 keep the four
            // PendingIntents apart.
            PendingIntent dishPendingIntent = PendingIntent.getActivity(
                context,
                3,
                dishIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
            );
            views.setPendingIntentTemplate(R.id.widget_list, dishPendingIntent);

            // Toggle and refresh come back to this provider as broadcasts and are handled in
            // onReceive.
            Intent toggleIntent = new Intent(context, PolyMensaWidgetProvider.class);
            toggleIntent.setAction(ACTION_TOGGLE_PERIOD);
            PendingIntent togglePendingIntent = PendingIntent.getBroadcast(
                context,
                1,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.btn_period, togglePendingIntent);

            Intent refreshIntent = new Intent(context, PolyMensaWidgetProvider.class);
            refreshIntent.setAction(ACTION_REFRESH);
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(
                context,
                2,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.btn_refresh, refreshPendingIntent);

            manager.updateAppWidget(appWidgetId, views);
        } catch (Throwable ignored) {}
    }
}
