package ch.teldatec.polymensa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolyMensaWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final SharedPreferences prefs = app.getSharedPreferences(PolyMensaWidgetProvider.PREFS_NAME, 0);

    private int place() {
        return shadowOf(manager).createWidget(PolyMensaWidgetProvider.class, R.layout.widget_polymensa);
    }

    private TextView view(int widgetId, int viewId) {
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    private void tap(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean zurichEvening() {
        return Calendar.getInstance(TimeZone.getTimeZone("Europe/Zurich")).get(Calendar.HOUR_OF_DAY) >= 14;
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, app.getResources().getDisplayMetrics());
    }

    @Test
    public void placedWidgetDrawsHeaderAndOpensTheApp() {
        int id = place();
        SimpleDateFormat day = new SimpleDateFormat("EEE, dd. MMM", Locale.GERMAN);
        day.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
        assertTrue(view(id, R.id.widget_subtitle).getText().toString().startsWith("ETH Polyterrasse · " + day.format(new Date())));
        assertEquals(zurichEvening() ? "🌙 ABEND (AUTO)" : "☀️ MITTAG (AUTO)", view(id, R.id.btn_period).getText().toString());
        assertEquals("↻", view(id, R.id.btn_refresh).getText().toString());
        // No size known yet: 320 by 420 gives the scale 1.0145.
        assertEquals(sp(16f * 1.0145f), view(id, R.id.widget_title).getTextSize(), 0.05f);

        shadowOf(manager).getViewFor(id).findViewById(R.id.header_title_box).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("ch.teldatec.polymensa.ACTION_OPEN_MAIN", started.getAction());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pillCyclesAutoLunchDinnerAuto() {
        int id = place();
        tap(id, R.id.btn_period);
        assertEquals("☀️ MITTAG", view(id, R.id.btn_period).getText().toString());
        assertFalse(PolyMensaWidgetProvider.isDinnerPeriod(app));
        tap(id, R.id.btn_period);
        assertEquals("🌙 ABEND", view(id, R.id.btn_period).getText().toString());
        assertTrue(PolyMensaWidgetProvider.isDinnerPeriod(app));
        tap(id, R.id.btn_period);
        assertEquals(0, PolyMensaWidgetProvider.getOverrideMode(app));
        assertEquals(zurichEvening(), PolyMensaWidgetProvider.isDinnerPeriod(app));
        assertTrue(view(id, R.id.btn_period).getText().toString().endsWith(" (AUTO)"));
    }

    @Test
    public void refreshButtonForcesTheNextReload() {
        int id = place();
        tap(id, R.id.btn_refresh);
        assertTrue(prefs.getBoolean(PolyMensaWidgetProvider.KEY_FORCE_REFRESH, false));
    }

    @Test
    public void clockChangesForceTheNextReload() {
        place();
        for (String action : new String[]{Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            prefs.edit().putBoolean(PolyMensaWidgetProvider.KEY_FORCE_REFRESH, false).apply();
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(action, prefs.getBoolean(PolyMensaWidgetProvider.KEY_FORCE_REFRESH, false));
        }
    }

    @Test
    public void resizeIsRememberedAndScalesTheHeader() {
        int id = place();
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 600);
        manager.updateAppWidgetOptions(id, options);
        // Scale clamps to 1.35, so the title stops at 21.6sp.
        assertEquals(sp(21.6f), view(id, R.id.widget_title).getTextSize(), 0.05f);

        PolyMensaWidgetProvider.updateSingleWidget(app, manager, id);
        assertEquals(sp(21.6f), view(id, R.id.widget_title).getTextSize(), 0.05f);
        assertEquals(400, prefs.getInt("w_" + id, 0));
    }

    @Test
    public void sizeFallsBackToSavedThenLastThenDefault() {
        Bundle none = new Bundle();
        assertEquals(320, PolyMensaWidgetProvider.getWidgetSizeDp(app, manager, 7, none)[0]);
        assertEquals(420, PolyMensaWidgetProvider.getWidgetSizeDp(app, manager, 7, none)[1]);

        Bundle portrait = new Bundle();
        portrait.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        portrait.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        portrait.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        portrait.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
        PolyMensaWidgetProvider.getWidgetSizeDp(app, manager, 7, portrait);
        Bundle other = new Bundle();
        other.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        PolyMensaWidgetProvider.getWidgetSizeDp(app, manager, 8, other);
        assertEquals(250, PolyMensaWidgetProvider.getWidgetSizeDp(app, manager, 7, none)[0]);
        assertEquals(300, PolyMensaWidgetProvider.getWidgetSizeDp(app, manager, 7, none)[1]);
        assertEquals(250, PolyMensaWidgetProvider.getWidgetSizeDp(app, manager, 9, none)[0]);
    }

    @Test
    public void overrideModeDecidesThePeriodElseZurichTime() {
        prefs.edit().putInt(PolyMensaWidgetProvider.KEY_OVERRIDE_MODE, 1).apply();
        assertFalse(PolyMensaWidgetProvider.isDinnerPeriod(app));
        prefs.edit().putInt(PolyMensaWidgetProvider.KEY_OVERRIDE_MODE, 2).apply();
        assertTrue(PolyMensaWidgetProvider.isDinnerPeriod(app));
        prefs.edit().putInt(PolyMensaWidgetProvider.KEY_OVERRIDE_MODE, 5).apply();
        assertEquals(zurichEvening(), PolyMensaWidgetProvider.isDinnerPeriod(app));
    }
}
