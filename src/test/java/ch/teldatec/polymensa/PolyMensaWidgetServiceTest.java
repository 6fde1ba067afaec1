package ch.teldatec.polymensa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CookpitStub;

@RunWith(RobolectricTestRunner.class)
public class PolyMensaWidgetServiceTest {
    private static Path data;
    private static HttpServer stub;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PolyMensaWidgetProvider.PREFS_NAME, 0);

    @BeforeClass
    public static void startStub() throws IOException {
        Path dir = Files.createTempDirectory("cookpit");
        Files.copy(Path.of("stubs/dish.png"), dir.resolve("dish.png"));
        data = dir.resolve("menu.txt");
        Files.copy(Path.of("stubs/menu.txt"), data);
        stub = CookpitStub.start(0, data);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop(0);
    }

    @Before
    public void pointTheSettingAtTheStub() {
        prefs.edit().putString("api_base_url", "http://127.0.0.1:" + stub.getAddress().getPort()).apply();
    }

    /** Fixes the period and reloads a widget's list as the service hands out its factory. */
    private List<View> rows(int mode, boolean forceRefresh) {
        prefs.edit()
            .putInt(PolyMensaWidgetProvider.KEY_OVERRIDE_MODE, mode)
            .putBoolean(PolyMensaWidgetProvider.KEY_FORCE_REFRESH, forceRefresh)
            .apply();
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(PolyMensaWidgetService.class)
            .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        factory.onCreate();
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i).apply(app, new FrameLayout(app)));
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static String lines(List<View> rows) {
        StringBuilder sb = new StringBuilder();
        for (View row : rows) sb.append(text(row, R.id.item_line)).append(' ');
        return sb.toString().trim();
    }

    private static void menu(String text) throws IOException {
        Files.writeString(data, text);
    }

    private static String dish(String mealTime, String line, String name, String prices, String classes) {
        return "1234567;" + mealTime + ";" + line + ";" + name + ";-;" + prices + ";" + classes + "\n";
    }

    @Test
    public void listShowsTodaysLunchMainLinesFirst() throws IOException {
        menu(Files.readString(Path.of("stubs/menu.txt")));
        List<View> rows = rows(1, true);
        assertEquals("GARDEN STREET TAGESSUPPE", lines(rows));

        View garden = rows.get(0);
        assertEquals("Gemüsecurry", text(garden, R.id.item_title));
        assertEquals("duftender Jasminreis · Rüeblisalat", text(garden, R.id.item_desc));
        assertEquals("CHF 7.50", text(garden, R.id.item_price));
        assertEquals("🌱 Vegan", text(garden, R.id.item_diet));
        assertEquals(Color.parseColor("#10B981"), ((TextView) garden.findViewById(R.id.item_line)).getCurrentTextColor());
        ImageView thumb = garden.findViewById(R.id.item_thumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertNotNull(thumb.getDrawable());

        assertEquals("saftige Rindsburger", text(rows.get(1), R.id.item_title));
        assertEquals("knusprige Pommes Frites · Coleslaw", text(rows.get(1), R.id.item_desc));
        assertEquals("🔥 Fleisch", text(rows.get(1), R.id.item_diet));
    }

    @Test
    public void noMenuGivesOnePlaceholderRowAndNoServerTheOfflineRow() throws IOException {
        menu("# no days\n");
        List<View> rows = rows(1, true);
        assertEquals(1, rows.size());
        int day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zurich")).get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        assertEquals(weekend ? "Schönes Wochenende!" : "Aktuell kein Menü veröffentlicht", text(rows.get(0), R.id.item_title));
        assertEquals("MITTAG", text(rows.get(0), R.id.item_line));
        assertEquals("", text(rows.get(0), R.id.item_price));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs.edit().putString("api_base_url", "http://127.0.0.1:" + closedPort).apply();
        assertEquals("OFFLINE", lines(rows(1, true)));
    }

    @Test
    public void dinnerSlotIsFoundByNameOrByStartTime() throws IOException {
        menu(dish("Mittag;11:00", "LUNCH", "Rösti", "10=7", "")
            + dish("Abendessen;14:30", "BY NAME", "Curry", "10=7", ""));
        assertEquals("BY NAME", lines(rows(2, true)));
        assertEquals("LUNCH", lines(rows(1, true)));
        menu(dish("Mittag;11:00", "LUNCH", "Rösti", "10=7", "")
            + dish("Service;17:30", "BY TIME", "Curry", "10=7", ""));
        assertEquals("BY TIME", lines(rows(2, true)));
    }

    @Test
    public void priceDietAndDroppedDayOfferRules() throws IOException {
        menu(dish("Mittag;11:00", "A", "Tagesangebot", "10=7", "")
            + dish("Mittag;11:00", "B", "Surf and Turf", "20=9.5 10=8.25 30=12", "FL/Fleisch,FI/Fisch")
            + dish("Mittag;11:00", "C", "Tofu", "30=12.5 20=10", "VT/vegetarisch,VG/vegan")
            + dish("Mittag;11:00", "D", "Pasta", "", "SU/Suppe"));
        List<View> rows = rows(1, true);
        assertEquals("B C D", lines(rows));
        assertEquals("CHF 8.25", text(rows.get(0), R.id.item_price));
        assertEquals("🐟 Fisch", text(rows.get(0), R.id.item_diet));
        assertEquals("CHF 12.50", text(rows.get(1), R.id.item_price));
        assertEquals("🌱 Vegan", text(rows.get(1), R.id.item_diet));
        assertEquals("", text(rows.get(2), R.id.item_price));
        assertEquals("", text(rows.get(2), R.id.item_desc));
    }

    @Test
    public void cacheServesUntilForcedAndKeepsNoPlaceholder() throws IOException {
        menu(dish("Mittag;11:00", "FIRST", "Rösti", "10=7", ""));
        assertEquals("FIRST", lines(rows(1, true)));
        menu(dish("Mittag;11:00", "SECOND", "Rösti", "10=7", ""));
        assertEquals("FIRST", lines(rows(1, false)));
        assertEquals("SECOND", lines(rows(1, true)));
        assertEquals(false, prefs.getBoolean(PolyMensaWidgetProvider.KEY_FORCE_REFRESH, true));

        menu("");
        assertEquals("MITTAG", lines(rows(1, true)));
        assertNotEquals("MITTAG", lines(rows(1, false)));
    }
}
