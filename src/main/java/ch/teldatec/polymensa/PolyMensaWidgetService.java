/*
 * Supplies the rows of a home-screen collection widget that lists today's dishes for either the
 * lunch or the dinner period. The service gives each widget its own factory. On refresh, the
 * factory downloads one week of menu JSON, picks today's entry and the meal time matching the
 * current mode, turns each meal into a DishItem and prefetches its thumbnail. getViewAt later
 * turns those items into rows sized to the widget. Menu lists and thumbnails live in static caches
 * shared by every factory in the process, and a single fallback or offline row replaces the list
 * when nothing is found or the request fails.
 */
package ch.teldatec.polymensa;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collection service whose only job is to create one row factory per widget request; all fetching
 * and rendering happen in the factory.
 */
public class PolyMensaWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing widget id yields INVALID_APPWIDGET_ID, which is still passed on and later used
        // when the factory asks for the widget size. The application context is used so the
        // factory does not hold on to the service instance.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        return new PolyMensaFactory(this.getApplicationContext(), appWidgetId);
    }

    /**
     * Plain holder for one row: display texts, the unchanged meal name, the colour of the line
     * label, and flags that control sorting (isExtra) and the meal period sent on click
     * (isDinner).
     */
    static class DishItem {
        String line, title, diet, desc, price, imageUrl;
        String rawName;
        int lineColor;
        boolean isExtra;
        boolean isDinner;
    }

    /**
     * Row source for one widget. onDataSetChanged fills the per-instance items list, either from
     * the shared static cache or from the network, and getCount and getViewAt then read that list
     * by position.
     */
    static class PolyMensaFactory implements RemoteViewsFactory {

        private final Context context;
        private final int appWidgetId;
        private final List<DishItem> items = new ArrayList<>();

        /**
         * Cached menus count as fresh for 15 minutes, that is 900000 ms, measured from the last
         * successful non-empty fetch.
         */
        private static final long CACHE_TTL_MS = 15 * 60 * 1000;
        /**
         * These three statics belong together: the list is reused only while the key (date plus
         * mode) and the timestamp still match. They are read and written inside synchronized
         * (sCachedItems) blocks.
         */
        private static volatile long sLastFetchMs = 0L;
        private static volatile String sLastFetchKey = "";
        private static final List<DishItem> sCachedItems = new ArrayList<>();

        /**
         * Maps an image URL to a 180x180 centre-cropped bitmap. Fetching fills it and getViewAt
         * reads it; all access locks on the map itself.
         */
        private static final Map<String, Bitmap> sImageCache = new HashMap<>();

        PolyMensaFactory(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        /**
         * Intentionally empty; all loading happens in onDataSetChanged, which the host calls
         * before it asks for rows.
         */
        @Override
        public void onCreate() {
        }

        /**
         * Bounds v to [min, max]; for example clamp(0.55, 0.78, 1.55) gives 0.78 and clamp(2.0,
         * 0.78, 1.55) gives 1.55. It expects min <= max.
         */
        private static float clamp(float v, float min, float max) {
            return Math.max(min, Math.min(max, v));
        }

        /**
         * Rebuilds the row list. It serves the shared cache when that is still fresh; otherwise it
         * downloads the week, locates today's day and meal time, builds and sorts the dishes, and
         * caches a non-empty result.
         */
        @Override
        public void onDataSetChanged() {
            // The list is emptied first so that every exit path, including the cache hit, the
            // fallback and the exception branch, leaves only fresh rows.
            items.clear();
            try {
                TimeZone tz = TimeZone.getTimeZone("Europe/Zurich");
                Calendar calendar = Calendar.getInstance(tz);
                int currentDoW = calendar.get(Calendar.DAY_OF_WEEK);
                // Maps Calendar's Sunday=1..Saturday=7 onto a Monday=1..Sunday=7 code: Monday (2)
                // becomes 1, Saturday (7) becomes 6, and Sunday (1) becomes 7.
                int todayDayOfWeekCode = (currentDoW == Calendar.SUNDAY) ? 7 : currentDoW - 1;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                sdf.setTimeZone(tz);
                // Formatting in the same zone as the calendar keeps the date string and the
                // weekday code describing the same day.
                String todayDateStr = sdf.format(calendar.getTime());

                // Mittag- oder Abendmodus bestimmen
                boolean isDinnerMode = PolyMensaWidgetProvider.isDinnerPeriod(context);

                // Einzigartiger Cache-Schlüssel für diesen Tag & Modus (Mittag vs Abend)
                String fetchKey = todayDateStr + ":" + isDinnerMode;

                SharedPreferences prefs = context.getSharedPreferences(PolyMensaWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE);
                // The flag is a one-shot request: it is reset as soon as it is seen, so only this
                // refresh bypasses the cache.
                boolean forceRefresh = prefs.getBoolean(PolyMensaWidgetProvider.KEY_FORCE_REFRESH, false);
                if (forceRefresh) {
                    prefs.edit().putBoolean(PolyMensaWidgetProvider.KEY_FORCE_REFRESH, false).apply();
                }

                long now = System.currentTimeMillis();
                synchronized (sCachedItems) {
                    // All four conditions must hold to reuse the cache. An empty cache never
                    // counts as a hit, so a fallback result is fetched again on the next refresh.
                    if (!forceRefresh && fetchKey.equals(sLastFetchKey) && (now - sLastFetchMs) < CACHE_TTL_MS && !sCachedItems.isEmpty()) {
                        items.addAll(sCachedItems);
                        return;
                    }
                }

                Calendar startOfWeek = (Calendar) calendar.clone();
                // Steps back to Monday of the current week; on Wednesday (code 3) it subtracts 2
                // days, and on Sunday (code 7) it subtracts 6.
                startOfWeek.add(Calendar.DAY_OF_MONTH, -(todayDayOfWeekCode - 1));
                String afterDate = sdf.format(startOfWeek.getTime());

                Calendar endOfWeek = (Calendar) startOfWeek.clone();
                // Seven days after Monday is the following Monday, so the query window is the
                // Monday-to-Monday span around today.
                endOfWeek.add(Calendar.DAY_OF_MONTH, 7);
                String beforeDate = sdf.format(endOfWeek.getTime());

                // The week bounds are the only dynamic parts of the request; language, paging size
                // and facility are fixed in the query string. The setting api_base_url (scheme,
                // host and port) can point the request at another server, such as the stand-in.
                String apiUrlString = prefs.getString("api_base_url", "https://idapps.ethz.ch") + "/cookpit-pub-services/v1/weeklyrotas?client-id=ethz-wcms&lang=de&rs-first=0&rs-size=50&valid-after=" + afterDate + "&valid-before=" + beforeDate + "&facility=9";

                HttpURLConnection connection = (HttpURLConnection) new URL(apiUrlString).openConnection();
                // Both timeouts are 8 seconds. A timeout or a non-success response throws when the
                // input stream is opened or read, and that lands in the catch below, which shows
                // the offline row.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("GET");

                StringBuilder result = new StringBuilder();
                // Lines are appended without their line breaks, which does not change the meaning
                // of the JSON text.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                }

                JSONObject json = new JSONObject(result.toString());
                // optJSONArray returns null when the key is absent, so a response without rotas
                // leads to the fallback row rather than an exception.
                JSONArray weeklyArray = json.optJSONArray("weekly-rota-array");

                // The inner break only leaves the day loop. If several rotas cover today, a match
                // in a later rota replaces the one found earlier.
                JSONObject todayNode = null;
                if (weeklyArray != null) {
                    for (int i = 0; i < weeklyArray.length(); i++) {
                        JSONObject rota = weeklyArray.getJSONObject(i);
                        String validFrom = rota.optString("valid-from", "");
                        String validTo = rota.optString("valid-to", "");

                        // yyyy-MM-dd strings sort in date order, so plain string comparison gives
                        // an inclusive range check. A missing valid-to ("") makes the second test
                        // fail and skips that rota.
                        if (todayDateStr.compareTo(validFrom) >= 0 && todayDateStr.compareTo(validTo) <= 0) {
                            JSONArray daysArray = rota.optJSONArray("day-of-week-array");
                            if (daysArray != null) {
                                for (int j = 0; j < daysArray.length(); j++) {
                                    JSONObject dNode = daysArray.getJSONObject(j);
                                    // optInt returns 0 for a missing code, and 0 never matches the
                                    // 1..7 target.
                                    if (dNode.optInt("day-of-week-code") == todayDayOfWeekCode) {
                                        todayNode = dNode;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Dishes are collected in two lists so that main lines always come before the
                // extra lines in the final order, each keeping the order in which it appears in
                // the response.
                List<DishItem> mainDishes = new ArrayList<>();
                List<DishItem> extraDishes = new ArrayList<>();

                if (todayNode != null) {
                    JSONArray openingHours = todayNode.optJSONArray("opening-hour-array");
                    if (openingHours != null) {
                        JSONObject targetMealTime = null;
                        // Within each opening-hour entry the first matching meal time wins. A
                        // match in a later opening-hour entry replaces it, because the break only
                        // exits the inner loop.
                        for (int i = 0; i < openingHours.length(); i++) {
                            JSONObject hNode = openingHours.getJSONObject(i);
                            JSONArray mealTimes = hNode.optJSONArray("meal-time-array");
                            if (mealTimes != null) {
                                for (int m = 0; m < mealTimes.length(); m++) {
                                    JSONObject mt = mealTimes.getJSONObject(m);
                                    String mtName = mt.optString("name", "").toLowerCase(Locale.ROOT);
                                    String timeFrom = mt.optString("time-from", "");
                                    // A slot counts as dinner by its name or by its start time.
                                    // The string test "17:30" >= "15:00" holds, while "11:00" does
                                    // not; this only works for zero-padded HH:MM values.
                                    boolean isDinnerSlot = mtName.contains("abend") || mtName.contains("dinner") || timeFrom.compareTo("15:00") >= 0;
                                    if (isDinnerSlot == isDinnerMode) {
                                        targetMealTime = mt;
                                        break;
                                    }
                                }
                            }
                        }

                        if (targetMealTime != null) {
                            JSONArray lineArray = targetMealTime.optJSONArray("line-array");
                            if (lineArray != null) {
                                for (int i = 0; i < lineArray.length(); i++) {
                                    JSONObject lObj = lineArray.getJSONObject(i);
                                    // Lines without a name get the label MENÜ, which is then
                                    // upper-cased like every other label.
                                    String lineName = lObj.optString("name", "MENÜ");
                                    JSONObject mObj = lObj.optJSONObject("meal");
                                    if (mObj != null) {
                                        String mealName = mObj.optString("name", "");
                                        // Meals with an empty name are skipped entirely.
                                        if (!mealName.isEmpty()) {
                                            String rawDescriptionStr = mObj.optString("description", "").trim();
                                            // A meal is dropped only when both conditions hold:
                                            // its description is exactly "-" and its name contains
                                            // "tagesangebot" in any case.
                                            if (!"-".equals(rawDescriptionStr) || !mealName.toLowerCase(Locale.ROOT).contains("tagesangebot")) {
                                                DishItem item = new DishItem();
                                                item.line = lineName.toUpperCase(Locale.ROOT);
                                                // rawName keeps the unmodified name for the click
                                                // intent, while title receives the embellished text.
                                                item.rawName = mealName;
                                                item.title = appetizeDe(mealName);

                                                // Pipe separators with any surrounding spaces become
                                                // middle dots, and whitespace runs collapse to one
                                                // space; "Reis |  Salat" becomes "Reis · Salat".
                                                String descStr = rawDescriptionStr.replaceAll("\\s*\\|\\s*", " · ").replaceAll("\\s+", " ");
                                                // A description that is only "-" is treated as no
                                                // description, which makes getViewAt hide the
                                                // description view.
                                                if ("-".equals(descStr)) descStr = "";
                                                item.desc = appetizeDe(descStr);

                                                item.price = extractStudentPrice(mObj);
                                                item.isDinner = isDinnerMode;
                                                // Sets both diet and lineColor, so every dish row
                                                // gets a label colour from the tags.
                                                setDietAndColor(mObj, item);

                                                String imgUrl = mObj.optString("image-url", "").trim();
                                                // Empty values and the literal text "null" count as
                                                // no image.
                                                if (!imgUrl.isEmpty() && !"null".equalsIgnoreCase(imgUrl)) {
                                                    // The client-id parameter is appended only when the
                                                    // URL has no query part yet.
                                                    if (!imgUrl.contains("?")) imgUrl += "?client-id=ethz-wcms";
                                                    item.imageUrl = imgUrl;
                                                    // The thumbnail is downloaded right away during this
                                                    // refresh, so getViewAt can later read it from the
                                                    // cache without network access.
                                                    fetchAndCacheImage(item.imageUrl);
                                                }

                                                // Classification works on the upper-cased line
                                                // label, so these substrings match regardless of the
                                                // case the response used.
                                                item.isExtra = item.line.contains("HOT & COLD") || item.line.contains("TAGESSUPPE") ||
                                                        item.line.contains("POLY-BOWLS") || item.line.contains("SMOOTHIE");

                                                if (item.isExtra) extraDishes.add(item);
                                                else mainDishes.add(item);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The member list ends up with main dishes first and extras after them; positions
                // in this list are the row positions.
                items.addAll(mainDishes);
                items.addAll(extraDishes);

                // The placeholder row is not cached, so the next refresh tries the network again.
                if (items.isEmpty()) {
                    DishItem fallback = new DishItem();
                    fallback.line = isDinnerMode ? "ABEND" : "MITTAG";
                    fallback.diet = "PolyMensa";
                    fallback.price = "";
                    // Codes 6 and 7 are Saturday and Sunday, so weekends get a weekend greeting
                    // instead of the no-menu message.
                    fallback.title = (todayDayOfWeekCode >= 6) ? "Schönes Wochenende!" : "Aktuell kein Menü veröffentlicht";
                    fallback.desc = "Tippe hier, um die Vollansicht oder den Montag-Menüplan zu öffnen.";
                    fallback.lineColor = Color.parseColor("#FB923C");
                    items.add(fallback);
                } else {
                    // Only a non-empty dish list is stored. The copy shares the same DishItem
                    // objects, and the timestamp is taken after the fetch and parse finished.
                    synchronized (sCachedItems) {
                        sCachedItems.clear();
                        sCachedItems.addAll(items);
                        sLastFetchMs = System.currentTimeMillis();
                        sLastFetchKey = fetchKey;
                    }
                }

            } catch (Exception e) {
                // Any failure while fetching or parsing ends here. The partly filled items list
                // keeps nothing but this offline row, because items is only filled after parsing
                // completes.
                DishItem error = new DishItem();
                error.line = "OFFLINE";
                error.diet = "Tippe auf ↻";
                error.price = "";
                error.title = "Menü wird aktualisiert...";
                error.desc = "Tippe rechts oben auf ↻ oder öffne die PolyMensa App.";
                error.lineColor = Color.parseColor("#FB923C");
                items.add(error);
            }
        }

        /**
         * Downloads an image once per URL and caches a 180x180 square version. Every failure is
         * swallowed, so a missing image only hides the thumbnail.
         */
        private static void fetchAndCacheImage(String urlStr) {
            if (urlStr == null || urlStr.isEmpty()) return;
            synchronized (sImageCache) {
                // The check and the later put use separate locks, so two threads can download the
                // same URL at the same time; the later put simply overwrites the earlier one.
                if (sImageCache.containsKey(urlStr)) return;
            }
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setRequestMethod("GET");
                // Only HTTP 200 is decoded; every other status leaves the URL uncached, so a later
                // refresh tries again.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream inputStream = connection.getInputStream()) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                        }
                        byte[] data = baos.toByteArray();
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        // The bounds-only pass reads the dimensions without allocating pixels, so
                        // the sample size can be chosen before the real decode.
                        BitmapFactory.decodeByteArray(data, 0, data.length, opts);

                        int scale = 1;
                        // Halves the image until at least one side is at most 360 px. For
                        // 1600x1200 the scale goes 1, 2, 4 (400x300 stops the loop), so it decodes
                        // at about 400x300. If the bounds pass failed, the outWidth of -1 keeps
                        // the scale at 1.
                        while ((opts.outWidth / scale) > 360 && (opts.outHeight / scale) > 360) {
                            scale *= 2;
                        }
                        BitmapFactory.Options finalOpts = new BitmapFactory.Options();
                        finalOpts.inSampleSize = scale;
                        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, finalOpts);
                        if (decoded != null) {
                            // The cropped square is always a new bitmap, so the sampled source is
                            // recycled once its pixels have been drawn.
                            Bitmap squared = centerCropSquare(decoded, 180);
                            if (squared != decoded) {
                                decoded.recycle();
                            }
                            synchronized (sImageCache) {
                                // When the map already holds more than 24 entries, it is emptied
                                // before the new entry is added, which caps memory instead of
                                // evicting single entries.
                                if (sImageCache.size() > 24) {
                                    sImageCache.clear();
                                }
                                sImageCache.put(urlStr, squared);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // Ohne Bild wird die Zeile ohne Vorschaubild angezeigt
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * Takes the largest centred square of src and scales it to size x size. For 400x300 the
         * edge is 300, the left offset 50 and the top offset 0, and that region is drawn into
         * 180x180.
         */
        private static Bitmap centerCropSquare(Bitmap src, int size) {
            int w = src.getWidth();
            int h = src.getHeight();
            int edge = Math.min(w, h);
            int left = (w - edge) / 2;
            int top = (h - edge) / 2;
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Rect srcRect = new Rect(left, top, left + edge, top + edge);
            Rect dstRect = new Rect(0, 0, size, size);
            canvas.drawBitmap(src, srcRect, dstRect, paint);
            return output;
        }

        /**
         * Draws src into a px-square with rounded corners and a faint border. The rounded
         * rectangle is painted first and SRC_IN then keeps only the image pixels inside it.
         */
        private static Bitmap makeRoundedThumb(Bitmap src, int px, int targetDp) {
            Bitmap output = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            RectF rect = new RectF(0, 0, px, px);
            // The corner radius grows with size but never drops below 10 px; at 120 px it is 19.2.
            float radius = Math.max(10f, px * 0.16f);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
            canvas.drawBitmap(src, srcRect, rect, paint);
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(0x40FB923C);
            // The stroke is inset by 1 px so the outline is not clipped at the bitmap edge.
            strokePaint.setStrokeWidth(Math.max(1.5f, px * 0.02f));
            canvas.drawRoundRect(new RectF(1, 1, px - 1, px - 1), radius, radius, strokePaint);
            // The density tag makes px pixels map to targetDp dp (px * 160 / dp), so a host that
            // scales by density shows it at the intended size. For 119 px at 54 dp this gives 353,
            // and the result is never below 120.
            int density = Math.max(120, Math.round(px * 160f / Math.max(1, targetDp)));
            output.setDensity(density);
            return output;
        }

        /**
         * Prefers the price of customer group 10 and otherwise uses the first entry. If the
         * preferred entry has no price, the -1 also triggers the fallback. A price of 7.5 gives
         * "CHF 7.50"; no usable price gives "".
         */
        private static String extractStudentPrice(JSONObject mealObj) {
            JSONArray pArray = mealObj.optJSONArray("meal-price-array");
            if (pArray == null || pArray.length() == 0) return "";
            double best = -1;
            for (int j = 0; j < pArray.length(); j++) {
                JSONObject pObj = pArray.optJSONObject(j);
                if (pObj != null && pObj.optInt("customer-group-code") == 10) {
                    best = pObj.optDouble("price", -1);
                    break;
                }
            }
            if (best < 0 && pArray.optJSONObject(0) != null) {
                best = pArray.optJSONObject(0).optDouble("price", -1);
            }
            return best >= 0 ? String.format(Locale.US, "CHF %.2f", best) : "";
        }

        /**
         * Joins the short and long texts of all meal classes into one lower-case string and picks
         * the first keyword that matches. The order matters: vegan beats vegetarian and fish beats
         * meat, and anything unmatched gets the general menu label and orange.
         */
        private static void setDietAndColor(JSONObject mealObj, DishItem item) {
            StringBuilder allTags = new StringBuilder();
            JSONArray cArray = mealObj.optJSONArray("meal-class-array");
            if (cArray != null) {
                for (int c = 0; c < cArray.length(); c++) {
                    JSONObject cObj = cArray.optJSONObject(c);
                    if (cObj != null) {
                        allTags.append(cObj.optString("desc-short", "")).append(" ").append(cObj.optString("desc", "")).append(" ");
                    }
                }
            }
            String tagsLow = allTags.toString().toLowerCase(Locale.ROOT);

            if (tagsLow.contains("vegan")) {
                item.diet = "🌱 Vegan";
                item.lineColor = Color.parseColor("#10B981");
            } else if (tagsLow.contains("vegetar")) {
                item.diet = "🧀 Vegi";
                item.lineColor = Color.parseColor("#22C55E");
            } else if (tagsLow.contains("fisch") || tagsLow.contains("fish")) {
                item.diet = "🐟 Fisch";
                item.lineColor = Color.parseColor("#38BDF8");
            } else if (tagsLow.contains("fleisch") || tagsLow.contains("meat")) {
                item.diet = "🔥 Fleisch";
                item.lineColor = Color.parseColor("#F97316");
            } else if (tagsLow.contains("suppe") || tagsLow.contains("soup")) {
                item.diet = "🥣 Suppe";
                item.lineColor = Color.parseColor("#EAB308");
            } else {
                item.diet = "🍽️ Menü";
                item.lineColor = Color.parseColor("#FB923C");
            }
        }

        /**
         * Puts German adjectives in front of known dish words. The case-insensitive matches keep
         * their original spelling through $1, and "-" or empty input returns "" so empty
         * descriptions stay hidden.
         */
        private static String appetizeDe(String text) {
            if (text == null || text.isEmpty() || "-".equals(text)) return "";
            text = text.replaceAll("(?i)\\b(Rindfleisch|Rindsvoressen|Rindshackfleisch)\\b", "saftiges $1");
            text = text.replaceAll("(?i)\\b(Rindshackbällchen|Rindsburger)\\b", "saftige $1");
            text = text.replaceAll("(?i)\\b(Pouletbrust|Hühnerbrust)\\b", "zart-saftige $1");
            text = text.replaceAll("(?i)\\b(Paniertes Pouletschnitzel|Poulet Cordon bleu|Karaage Chicken)\\b", "knusprig-saftiges $1");
            text = text.replaceAll("(?i)\\b(Pouletschnitzel|Truten Schnitzel)\\b", "zart-saftiges $1");
            text = text.replaceAll("(?i)\\b(Schweinebauch|Schweinsvoressen|Schweinsplätzli)\\b", "zart-saftiges $1");
            text = text.replaceAll("(?i)\\b(Rösti|Bratkartoffeln|Pommes Frites|Wasabi Pommes|Country Cuts|Samosa)\\b", "knusprige $1");
            text = text.replaceAll("(?i)\\b(Jasminreis|Basmatireis)\\b", "duftender $1");
            text = text.replaceAll("(?i)\\b(Rahmsauce|Zitronenrahmsauce|Champignonsauce|Erdnusssauce|Currysauce)\\b", "samtig-cremige $1");
            return text;
        }

        @Override
        public void onDestroy() {
            // Drops only this factory's rows; the static menu and image caches stay for other
            // factories.
            items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Builds one row and sizes its text, padding and thumbnail from the widget's current size
         * in dp, so rows grow on larger widgets. Example: a widget 310 dp wide and 300 dp tall
         * with 6 items gives a row height of 236/4.5 = 52.4 dp, a height scale clamped to 0.78, a
         * width scale of 1.0 and a blended scale of 0.8724.
         */
        @Override
        public RemoteViews getViewAt(int position) {
            // Out-of-range positions return null, which can happen if the list changed since the
            // host read the count.
            if (position < 0 || position >= items.size()) return null;
            DishItem item = items.get(position);
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetSizeDp = PolyMensaWidgetProvider.getWidgetSizeDp(context, appWidgetManager, appWidgetId, null);
            int widgetWidthDp = widgetSizeDp[0];
            int widgetHeightDp = widgetSizeDp[1];

            int count = Math.max(1, items.size());
            // About 64 dp of the widget height is treated as taken by other parts of the layout,
            // and at least 110 dp is always assumed to be left for rows.
            float availableH = Math.max(110f, widgetHeightDp - 64f);
            // At most 4.5 rows are fitted into the height, so on a full list part of a fifth row
            // remains visible.
            float visibleRows = Math.min(count, 4.5f);
            float rowHeightDp = availableH / visibleRows;

            float heightScale = clamp(rowHeightDp / 96f, 0.78f, 1.55f);
            float widthScale = clamp(widgetWidthDp / 310f, 0.80f, 1.48f);
            // The final scale leans on height (58%) more than width (42%) and is bounded to
            // 0.80..1.50 even when both inputs sit at their own limits.
            float scale = clamp((widthScale * 0.42f) + (heightScale * 0.58f), 0.80f, 1.50f);
            float density = context.getResources().getDisplayMetrics().density;

            int rootH = Math.round(clamp(widthScale * 11f, 9f, 20f) * density);
            int rootV = Math.round(clamp(heightScale * 8f, 6f, 18f) * density);
            row.setViewPadding(R.id.item_root, rootH, rootV, rootH, rootV);

            row.setTextViewText(R.id.item_line, item.line);
            row.setTextColor(R.id.item_line, item.lineColor);
            // Every text size has its own floor and ceiling. With a scale of 0.8724, 10.5 sp
            // becomes 9.16 sp and is raised to 9.5 sp.
            row.setTextViewTextSize(R.id.item_line, TypedValue.COMPLEX_UNIT_SP, clamp(10.5f * scale, 9.5f, 15f));

            row.setTextViewText(R.id.item_diet, item.diet);
            row.setTextViewTextSize(R.id.item_diet, TypedValue.COMPLEX_UNIT_SP, clamp(10.5f * scale, 9.5f, 14.5f));

            row.setTextViewText(R.id.item_price, item.price);
            row.setTextViewTextSize(R.id.item_price, TypedValue.COMPLEX_UNIT_SP, clamp(11.5f * scale, 10f, 16.5f));
            // The price view collapses for the placeholder rows and for dishes without a price, so
            // it leaves no gap.
            row.setViewVisibility(R.id.item_price, (item.price != null && !item.price.isEmpty()) ? View.VISIBLE : View.GONE);

            row.setTextViewText(R.id.item_title, item.title);
            row.setTextViewTextSize(R.id.item_title, TypedValue.COMPLEX_UNIT_SP, clamp(13.5f * scale, 11.5f, 20f));

            if (item.desc == null || item.desc.isEmpty()) {
                row.setViewVisibility(R.id.item_desc, View.GONE);
            } else {
                row.setViewVisibility(R.id.item_desc, View.VISIBLE);
                row.setTextViewText(R.id.item_desc, item.desc);
                row.setTextViewTextSize(R.id.item_desc, TypedValue.COMPLEX_UNIT_SP, clamp(11.5f * scale, 10f, 16f));
                // Taller rows allow longer descriptions: 145 dp or more gives 4 lines, 110 to 145
                // dp gives 3, and anything smaller gives 2.
                int maxLines = rowHeightDp >= 145f ? 4 : (rowHeightDp >= 110f ? 3 : 2);
                row.setInt(R.id.item_desc, "setMaxLines", maxLines);
            }

            Bitmap thumb = null;
            if (item.imageUrl != null) {
                synchronized (sImageCache) {
                    // Only images that were cached during the refresh are shown; this method never
                    // downloads anything.
                    thumb = sImageCache.get(item.imageUrl);
                }
            }
            if (thumb != null) {
                int thumbDp = Math.round(clamp(54f * scale, 44f, 104f));
                // With a scale of 1.0 the thumbnail is 54 dp. On a density-3 screen the density is
                // capped at 2.2, giving 118.8, which rounds to 119 px and lies within the 88 to
                // 160 px bounds.
                int thumbPx = Math.min(160, Math.max(88, Math.round(thumbDp * Math.min(density, 2.2f))));

                // The rounded copy is built again for every row request, so the cached square
                // bitmap is never changed.
                row.setImageViewBitmap(R.id.item_thumb, makeRoundedThumb(thumb, thumbPx, thumbDp));
                row.setViewVisibility(R.id.item_thumb, View.VISIBLE);

                // Setting layout size and margin at runtime needs API 31 or later; older versions
                // keep the size from the layout and rely on the bitmap density.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    row.setViewLayoutWidth(R.id.item_thumb, thumbDp, TypedValue.COMPLEX_UNIT_DIP);
                    row.setViewLayoutHeight(R.id.item_thumb, thumbDp, TypedValue.COMPLEX_UNIT_DIP);
                    float gapDp = clamp(10f * widthScale, 8f, 16f);
                    row.setViewLayoutMargin(R.id.item_thumb, RemoteViews.MARGIN_LEFT, gapDp, TypedValue.COMPLEX_UNIT_DIP);
                }
            } else {
                row.setViewVisibility(R.id.item_thumb, View.GONE);
            }

            // These extras are merged into the click template that the collection's host sets.
            // Nulls become "", so the receiver always finds every key.
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("dish_line", item.line != null ? item.line : "");
            fillInIntent.putExtra("dish_raw_name", item.rawName != null ? item.rawName : "");
            fillInIntent.putExtra("dish_title", item.title != null ? item.title : "");
            fillInIntent.putExtra("dish_diet", item.diet != null ? item.diet : "");
            fillInIntent.putExtra("dish_price", item.price != null ? item.price : "");
            fillInIntent.putExtra("dish_desc", item.desc != null ? item.desc : "");
            fillInIntent.putExtra("dish_image_url", item.imageUrl != null ? item.imageUrl : "");
            fillInIntent.putExtra("meal_period", item.isDinner ? "dinner" : "lunch");
            row.setOnClickFillInIntent(R.id.item_root, fillInIntent);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // All rows share one layout, so one view type is enough.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, so they stay the same as long as the order of the list
            // stays the same.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
