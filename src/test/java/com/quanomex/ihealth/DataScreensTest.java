/*
 * Saves sport days and per-slot step records through the library's database singletons, opens
 * DataActivity for each record type and compares the JSON it prints. It also checks that
 * TabLayoutActivity refills its details frame when a tab is tapped. shownRecords polls the viewer
 * until its text appears, splits it into records and re-serializes each one, so the comparison
 * ignores formatting.
 */
package com.quanomex.ihealth;

import static com.quanomex.ihealth.MainScreenJobsTest.idleFor;
import static com.quanomex.ihealth.MainScreenJobsTest.tabStrip;
import static com.quanomex.ihealth.MainScreenJobsTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonParser;
import com.minozo.isportlibrary.database.DbHistorySport;
import com.minozo.isportlibrary.database.DbSprotDayData;
import com.minozo.isportlibrary.entry.HistorySport;
import com.minozo.isportlibrary.entry.SportDayData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The data viewer over the stored records, one row per day and per time slot, and the tab
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DataScreensTest {

    @Test
    public void dataViewerListsStoredDaysAndSlotsAsJson() throws Exception {
        DbSprotDayData days = DbSprotDayData.getInstance();
        days.save(day("2020-12-13", 3000));
        days.save(day("2020-12-14", 4000));
        // A later sync of the same day replaces its row.
        days.save(day("2020-12-14", 5000));
        DbHistorySport slots = DbHistorySport.getInstance();
        slots.save(new HistorySport("AA:BB", "2020-12-14", 3, 120));
        // Slot 3 of the same day is saved twice and only the later 150 steps are kept, just as
        // with day rows.
        slots.save(new HistorySport("AA:BB", "2020-12-14", 3, 150));
        slots.save(new HistorySport("AA:BB", "2020-12-14", 4, 90));

        // day() derives the other fields: 3000 steps give distance 3000*7/10 = 2100 and calories
        // 3000*3/100 = 90.
        assertEquals(List.of(
                "{\"mac\":\"AA:BB\",\"dateString\":\"2020-12-13\",\"totalStep\":3000,\"totalDist\":2100,"
                        + "\"totalCaloric\":90,\"targetStep\":10000}",
                "{\"mac\":\"AA:BB\",\"dateString\":\"2020-12-14\",\"totalStep\":5000,\"totalDist\":3500,"
                        + "\"totalCaloric\":150,\"targetStep\":10000}"), shownRecords(0));
        assertEquals(List.of(
                "{\"mac\":\"AA:BB\",\"dateString\":\"2020-12-14\",\"index\":3,\"stepNum\":150}",
                "{\"mac\":\"AA:BB\",\"dateString\":\"2020-12-14\",\"index\":4,\"stepNum\":90}"), shownRecords(1));
    }

    @Test
    public void tabScreenSwapsDetailsFrameWithPage() {
        TabLayoutActivity screen = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
        idleFor(100);
        View frame = screen.findViewById(R.id.frame_layout);
        assertEquals(4, tabStrip(screen.findViewById(R.id.tabs)).getChildCount());
        assertEquals("Langkah", text(frame, R.id.txtGrid2));

        // Tapping the second tab refills the same frame with page 1 and toasts its position.
        tabStrip(screen.findViewById(R.id.tabs)).getChildAt(1).performClick();
        idleFor(100);
        assertEquals("Rendah", text(frame, R.id.txtGrid1));
        assertEquals("position: 1", ShadowToast.getTextOfLatestToast());
    }

    private static SportDayData day(String date, int steps) {
        SportDayData data = new SportDayData();
        data.setMac("AA:BB");
        data.setDateString(date);
        data.setTotalStep(steps);
        // Integer math truncates: 5000 steps give 3500 distance and 150 calories, while 3050 steps
        // would give 2135 and 91.
        data.setTotalDist(steps * 7 / 10);
        data.setTotalCaloric(steps * 3 / 100);
        data.setTargetStep(10000);
        return data;
    }

    /** Opens the viewer for a record type and returns the JSON records it shows, in order. */
    private static List<String> shownRecords(int type) throws InterruptedException {
        // Type 0 lists day records and type 1 lists time-slot records.
        DataActivity viewer = Robolectric.buildActivity(DataActivity.class,
                new Intent().putExtra("type", type)).setup().get();
        String shown = "";
        // Polls until the text view is non-empty, sleeping in real time and then running
        // main-looper tasks each round; after 500 rounds (about 5 s) it gives up and uses whatever
        // is shown.
        for (int i = 0; i < 500 && shown.isEmpty(); i++) {
            Thread.sleep(10);
            idleFor(10);
            shown = text(viewer.getWindow().getDecorView(), R.id.tv_show_data);
        }
        List<String> records = new ArrayList<>();
        // Records are separated by a blank CRLF line; reparsing each one drops formatting, so only
        // content and order are compared.
        for (String record : shown.trim().split("\r\n\r\n")) {
            records.add(JsonParser.parseString(record).toString());
        }
        return records;
    }
}
