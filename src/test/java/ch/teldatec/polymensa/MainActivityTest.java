package ch.teldatec.polymensa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BASE = "https://www.mensa-widget.example/polymensa/?embed=1";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent that a tapped row sends: the widget's template with the row's fill-in extras. */
    private Intent dishTap(String line, String rawName, String title, String meal) {
        return new Intent(app, MainActivity.class)
            .setAction("ch.teldatec.polymensa.ACTION_OPEN_DISH")
            .putExtra("dish_line", line)
            .putExtra("dish_raw_name", rawName)
            .putExtra("dish_title", title)
            .putExtra("dish_diet", "🌱 Vegan")
            .putExtra("dish_price", "CHF 7.50")
            .putExtra("dish_desc", "duftender Jasminreis")
            .putExtra("dish_image_url", "")
            .putExtra("meal_period", meal);
    }

    private Intent headerTap() {
        return new Intent(app, MainActivity.class).setAction("ch.teldatec.polymensa.ACTION_OPEN_MAIN");
    }

    private static WebView webView(ActivityController<MainActivity> controller) {
        return (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ShadowWebView web(ActivityController<MainActivity> controller) {
        return shadowOf(webView(controller));
    }

    private static void pageLoaded(ActivityController<MainActivity> controller) {
        WebView view = webView(controller);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void headerTapOpensThePageFullScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, headerTap()).setup();
        assertEquals(BASE, web(controller).getLastLoadedUrl());
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void dishTapOpensItsAddressAndHandsTheDishOnceAfterLoad() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            dishTap("GARDEN", "Gemüsecurry", "Gemüsecurry", "lunch")).setup();
        assertEquals(BASE + "&meal=lunch&dish=Gem%C3%BCsecurry", web(controller).getLastLoadedUrl());
        assertFalse(web(controller).getLastEvaluatedJavascript().contains("openDishFromWidget("));

        pageLoaded(controller);
        String js = web(controller).getLastEvaluatedJavascript();
        assertTrue(js.contains("window.openDishFromWidget({"));
        assertTrue(js.contains("\"title\":\"Gemüsecurry\""));
        assertTrue(js.contains("\"meal\":\"lunch\""));

        controller.pause().resume();
        pageLoaded(controller);
        assertFalse(web(controller).getLastEvaluatedJavascript().contains("openDishFromWidget("));
    }

    @Test
    public void emptyRawNameFallsBackToTheEncodedLine() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            dishTap("Garden & Co", "", "Tagesmenü", "dinner")).setup();
        assertEquals(BASE + "&meal=dinner&dish=Garden%20%26%20Co", web(controller).getLastLoadedUrl());
    }

    @Test
    public void laterTapGoesToTheLoadedPageAtOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, headerTap()).setup();
        pageLoaded(controller);
        controller.newIntent(dishTap("HOME", "Lachsfilet", "Lachsfilet", "dinner"));
        assertTrue(web(controller).getLastEvaluatedJavascript().contains("\"rawName\":\"Lachsfilet\""));
    }

    @Test
    public void tapWithoutTitleOrLineClearsTheWaitingDish() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, headerTap()).setup();
        controller.newIntent(dishTap("HOME", "Lachsfilet", "Lachsfilet", "dinner"));
        assertFalse(web(controller).getLastEvaluatedJavascript().contains("openDishFromWidget("));
        controller.newIntent(dishTap("", "Lachsfilet", "", "dinner"));
        pageLoaded(controller);
        assertFalse(web(controller).getLastEvaluatedJavascript().contains("openDishFromWidget("));
    }

    @Test
    public void returningTellsThePageAndRedrawsTheWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(PolyMensaWidgetProvider.class, R.layout.widget_polymensa);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, headerTap()).setup();
        pageLoaded(controller);
        controller.pause();
        app.getSharedPreferences(PolyMensaWidgetProvider.PREFS_NAME, 0).edit()
            .putInt(PolyMensaWidgetProvider.KEY_OVERRIDE_MODE, 2).apply();
        controller.resume();
        assertTrue(web(controller).getLastEvaluatedJavascript().contains("new Event('visibilitychange')"));
        TextView pill = shadowOf(manager).getViewFor(id).findViewById(R.id.btn_period);
        assertEquals("🌙 ABEND", pill.getText().toString());
    }

    @Test
    public void backGoesBackInThePageElseCloses() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, headerTap()).setup();
        web(controller).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, web(controller).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());

        web(controller).setCanGoBack(false);
        controller.get().onBackPressed();
        assertEquals(1, web(controller).getGoBackInvocations());
        assertTrue(controller.get().isFinishing());
    }
}
