/*
 * Signs in, opens MainActivity and reads the Resume tab's billing ListView through its adapter,
 * rendering each row with getView. Each row is summarised as its visible texts, its icon's
 * resource name and the colour name of its amount. History comes either from the real back end or
 * from calling the fragment's private Retrofit callback, taken by reflection in open(), with
 * hand-built JSON. open() must run first, since answer() and rows() use the fields it sets. The
 * clock test moves the JVM's default time zone and restores it in finally.
 */
package com.evnetro.fragments;

import android.view.View;
import android.widget.*;
import com.evnetro.*;
import com.evnetro.activities.*;
import com.evnetro.models.BillingItem;
import com.evnetro.utils.DBAdapter;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.*;
import retrofit.Callback;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the billing history on the Resume tab. */
@RunWith(RobolectricTestRunner.class)
public class BillingHistoryTest {

    /**
     * This matches a ", H:MM" time suffix, which is stripped from the rows of real entries because
     * their clock time isn't fixed.
     */
    private static final String TIME = ", \\d+:\\d\\d";
    private MainActivity main;
    private ListView list;
    /**
     * open() sets this from the fragment's private field, and answer() calls its success method to
     * hand over history.
     */
    private Callback<Object> answer;

    @Test
    public void backEndHistoryReplacesTheTableAndRowsOpenTheDetail() throws Exception {
        String number = ProfileTest.number();
        AppTestSupport.signIn("55", number);
        // A callback request placed on the back end adds one call entry next to the sign-up
        // reward, giving two entries under one day title.
        AppTestSupport.backEnd("callback", "ani=55" + number + "&dest=5511912340000&type=1&economy=0");
        // This local row is written before the screen opens, and none of the expected rows shows
        // it, so the back end's history has to replace the table.
        BillingItem stale = new BillingItem();
        stale.setCalldate("2020-01-01 10:00:00");
        stale.setDescription("Stale");
        stale.setDetail("");
        new DBAdapter(RuntimeEnvironment.getApplication()).open().insertBillingItem(stale);
        // open(2) waits for a list count of 3: two entries plus one day title.
        open(2);
        assertEquals("[[Today], [Call, Callback +5511912340..., -1.00m, 0s] billing_type_call2x red, "
                + "[Welcome minutes, Sign-up, +5.00m] billing_type_reward2x green]", rows(0, 1, 2).replaceAll(TIME, ""));

        // Clicking the row content starts the detail screen, and that started intent is passed to
        // BillingDetailActivity so the detail shows the same item.
        list.getAdapter().getView(1, null, list).findViewById(R.id.view_content).performClick();
        BillingDetailActivity detail = Robolectric.buildActivity(BillingDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The detail shows the full destination that the list row cuts off with "...".
        assertEquals("[Call, Callback +5511912340000, -1.00m, 0s, Today]", AppTestSupport.visibleTexts(
                detail.findViewById(android.R.id.content)).toString().replaceAll(TIME, ""));
    }

    @Test
    public void dayTitlesColoursIconsAndRecycledRows() throws Exception {
        AppTestSupport.signIn("55", ProfileTest.number());
        open(1);
        // The line with an empty description does not appear among the expected rows. A zero
        // amount shows as "Free" in black, and a charge of 1.5 shows as "-1.50m" in red. Types 22,
        // 21, 44 and 9 show green with the subscription, store buy, reward and generic icons.
        answer("2023-03-06 10:00:00|A|Callback +5511912340000|1|0|42",
                "2023-03-06 09:30:00||not shown|1|1|60",
                "2023-03-06 09:05:00|B|x|1|1.5|90",
                "2022-03-06 09:05:00|C|x|22|10|0",
                "2022-03-05 09:05:00|D|x|21|10|0",
                "2022-03-05 08:00:00|E|x|44|10|0",
                "2022-03-05 07:00:00|F|x|9|10|0");
        // There are two "March 6" titles because the 2023 and 2022 entries fall on different days,
        // even though the title shows only month and day.
        assertEquals("[[March 6], [A, Callback +5511912340..., 10:00, Free, 42s] billing_type_call2x black, "
                + "[B, x, 9:05, -1.50m, 90s] billing_type_call2x red, [March 6], "
                + "[C, x, 9:05, +10.00m] billing_type_store_subscription2x green, [March 5], "
                + "[D, x, 9:05, +10.00m] billing_type_store_buy2x green, [E, x, 8:00, +10.00m] billing_type_reward2x green, "
                + "[F, x, 7:00, +10.00m] billing_type_generic2x green]", rows(0, 1, 2, 3, 4, 5, 6, 7, 8));

        // Position 0 is a day title, so reusing it as convertView checks that binding an entry
        // into a title view resets all title-only state.
        View row = list.getAdapter().getView(0, null, list);
        for (int position : new int[] {2, 5, 1}) { // a title row bound as an entry, then back, then a free call
            String fresh = shown(list.getAdapter().getView(position, null, list));
            // A recycled bind must match a fresh inflate in everything shown() captures, including
            // visibilities, height and text style.
            assertEquals(fresh, shown(list.getAdapter().getView(position, row, list)));
        }
    }

    /**
     * The adapter reads its own clock: a zone offset (at most 24 days) makes it read each 1st and 2nd of a month
     * within reach, so yesterday falls across a month end, a year end (near January) and inside a month.
     */
    @Test
    public void todayYesterdayAlsoAcrossAMonthAndAYearEnd() throws Exception {
        AppTestSupport.signIn("55", ProfileTest.number());
        open(1);
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int i = 0; i < 6; i++) { // the 1st and 2nd of last, this and next month
                // The target is computed in UTC from the real current instant. i/2-1 picks last,
                // this or next month, and i%2 picks the 1st or 2nd day, at noon; for example, i=3
                // gives this month's 2nd.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long now = c.getTimeInMillis();
                c.add(Calendar.MONTH, i / 2 - 1);
                c.set(Calendar.DAY_OF_MONTH, 1 + i % 2);
                c.set(Calendar.HOUR_OF_DAY, 12);
                // Skipping targets more than 24 days away keeps the offset within int range for
                // the cast below: 24 days is 2,073,600,000 ms, under Integer.MAX_VALUE of
                // 2,147,483,647.
                if (Math.abs(c.getTimeInMillis() - now) > 24 * 86400000L) {
                    continue;
                }
                // With offset = target − now, local wall time at now equals the target noon, so
                // the adapter's own clock takes that day as today.
                TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "shifted"));
                // This formatter uses the shifted default zone, so the three lines land on the
                // target day, the day before and two days before.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                answer(f.format(now) + "|x||9|1|0", f.format(now - 86400000L) + "|x||9|1|0",
                        f.format(now - 172800000L) + "|x||9|1|0");
                // The titles sit at positions 0, 2 and 4 because each day has one entry. The third
                // day is named by month and day in US English.
                assertEquals("[[Today], [Yesterday], [" + new SimpleDateFormat("MMMM d", Locale.US)
                        .format(now - 172800000L) + "]]", rows(0, 2, 4));
            }
        } finally {
            // The default time zone is JVM-wide, so leaving it shifted would move every later
            // test's dates.
            TimeZone.setDefault(zone);
        }
    }

    /** Opens the main screen and waits for the back end's history on the Resume tab. */
    @SuppressWarnings("unchecked")
    private void open(int entries) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ResumeFragment resume = ProfileTest.find(main.getSupportFragmentManager(), ResumeFragment.class);
        list = (ListView) resume.getView().findViewById(R.id.billingListView);
        // The count includes the single day title row that precedes the entries.
        AppTestSupport.waitFor("history", () -> list.getCount() == entries + 1);
        Field callback = ResumeFragment.class.getDeclaredField("billingResponseCallback");
        callback.setAccessible(true);
        answer = (Callback<Object>) callback.get(resume);
    }

    /** Hands the Resume tab history lines "calldate|description|detail|type|amount|billsec" as the back end would. */
    private void answer(String... lines) throws Exception {
        JSONArray history = new JSONArray();
        for (String line : lines) {
            // A limit of -1 keeps trailing empty fields, so a line with five bars always yields
            // six fields, even when the last ones are empty.
            String[] f = line.split("\\|", -1);
            history.put(new JSONObject().put("account", "a").put("ani", "a").put("dest", "d").put("calldate", f[0])
                    .put("description", f[1]).put("detail", f[2]).put("type", f[3]).put("amount", f[4]).put("billsec", f[5]));
        }
        // The converted-body argument is null, and the history JSON travels only in the raw
        // response body.
        answer.success(null, new Response("http://localhost:8080/", 200, "OK", Collections.emptyList(),
                new TypedByteArray("application/json", new JSONObject().put("history", history).toString().getBytes())));
    }

    private String rows(int... positions) {
        List<String> rows = new ArrayList<>();
        for (int position : positions) {
            View row = list.getAdapter().getView(position, null, list);
            ImageView icon = (ImageView) row.findViewById(R.id.imageView);
            // The amount's text colour is compared with black, red and green; the last match gives
            // the name, and "other" stays if none matches.
            int colour = ((TextView) row.findViewById(R.id.txt_vw_minutes)).getCurrentTextColor();
            String name = "other";
            for (int c : new int[] {R.color.black, R.color.red, R.color.green}) {
                name = main.getResources().getColor(c) == colour ? main.getResources().getResourceEntryName(c) : name;
            }
            // The icon and colour names are appended only when the icon is visible, which is why
            // title rows show their text alone.
            rows.add(AppTestSupport.visibleTexts(row) + (icon.getVisibility() != View.VISIBLE ? "" : " "
                    + main.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId())
                    + " " + name));
        }
        return rows.toString();
    }

    /** What a row shows: texts, which parts are visible, its height and the description's style. */
    private static String shown(View row) {
        TextView description = (TextView) row.findViewById(R.id.txt_vw_description);
        // Icon and separator visibility, content height, text size and typeface style are joined
        // into one string, so any difference left by recycling changes the result.
        return AppTestSupport.visibleTexts(row) + " " + row.findViewById(R.id.imageView).getVisibility()
                + row.findViewById(R.id.title_separator).getVisibility() + row.findViewById(R.id.view_content)
                .getLayoutParams().height + description.getTextSize() + description.getTypeface().getStyle();
    }
}
