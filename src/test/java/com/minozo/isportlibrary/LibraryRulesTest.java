/*
 * Pins the exact rules that the library jobs depend on, reusing LibraryJobsTest's helpers. It
 * covers the package list and its codes, how NotificationService cuts and pads a title, text or
 * ticker into a 60-byte row, and which settings and event kinds leave the rows untouched. It also
 * covers how CallReceiver's result depends on permissions and call state, how SMSBroadcastReceiver
 * fills smsContent, and how ParserData reads bytes and packets into the day and slot tables. Rows
 * and smsContent are static fields, so each check reads them right after the call that writes
 * them.
 */
package com.minozo.isportlibrary;

import static com.minozo.isportlibrary.LibraryJobsTest.NUMBER;
import static com.minozo.isportlibrary.LibraryJobsTest.concat;
import static com.minozo.isportlibrary.LibraryJobsTest.dayPacket;
import static com.minozo.isportlibrary.LibraryJobsTest.endsAtCmdController;
import static com.minozo.isportlibrary.LibraryJobsTest.install;
import static com.minozo.isportlibrary.LibraryJobsTest.postNotification;
import static com.minozo.isportlibrary.LibraryJobsTest.padded;
import static com.minozo.isportlibrary.LibraryJobsTest.phoneState;
import static com.minozo.isportlibrary.LibraryJobsTest.slotPacket;
import static com.minozo.isportlibrary.LibraryJobsTest.sms;
import static com.minozo.isportlibrary.LibraryJobsTest.startNotificationService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.minozo.isportlibrary.LibraryJobsTest.RecordingCallReceiver;
import com.minozo.isportlibrary.LibraryJobsTest.RecordingCallback;
import com.minozo.isportlibrary.call.CallReceiver;
import com.minozo.isportlibrary.call.SMSBroadcastReceiver;
import com.minozo.isportlibrary.database.DbHistorySport;
import com.minozo.isportlibrary.database.DbSprotDayData;
import com.minozo.isportlibrary.entry.HistorySport;
import com.minozo.isportlibrary.entry.NotificationEntry;
import com.minozo.isportlibrary.entry.SportDayData;
import com.minozo.isportlibrary.services.NotificationService;
import com.minozo.isportlibrary.tools.DateUtil;
import com.minozo.isportlibrary.tools.ParserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the library's jobs rest on: package-to-code mapping, the 60-byte message layouts,
 * what keeps a notification or call from the band, and ParserData's byte rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    private static final String MAC = "11:22:33:44:55:66";

    @Test
    public void listedPackagesMapToTheirRowCodes() {
        // Called only for the static fields it waits for. The service is never connected in this
        // test.
        startNotificationService();
        String[] listed = {"com.tencent.mobileqq", "com.tencent.mm", "com.skype.raider", "com.skype.polaris",
                "com.skype.rover", "com.facebook.katana", "com.twitter.android", "com.linkedin.android",
                "com.instagram.android", "life.inovatyon.ds", "com.whatsapp", "com.facebook.orca"};
        // Codes pair with the packages above by position. The three packages at positions 2 to 4
        // share code 21, so codes 19 to 28 cover all twelve packages in ten rows.
        int[] codes = {19, 20, 21, 21, 21, 22, 23, 24, 25, 26, 27, 28};
        Map<String, Integer> expected = new HashMap<>();
        for (int i = 0; i < listed.length; i++) {
            expected.put(listed[i], codes[i]);
        }
        // assertArrayEquals also checks the order of the package list, not just its contents.
        assertArrayEquals(listed, NotificationService.pkNames);
        assertEquals(expected, NotificationService.notiType);
        // One row per code from 19 to 28, each 60 bytes: 15 for the title and 45 for the text.
        assertEquals(10, NotificationService.notiContents.length);
        assertEquals(60, NotificationService.notiContents[9].length);
    }

    @Test
    public void messageLayoutsCutAndPadToSixtyBytes() {
        NotificationService service = startNotificationService().get();
        service.onServiceConnected();
        install("com.facebook.orca");
        // Code 28 minus the first code, 19, gives row 9.
        int row = 28 - 19;

        String title = "Alexandra Lindqvist";                                   // 19 bytes
        String text = "Are we still meeting at the station at six tonight?";  // 51 bytes
        // Plain Strings here, where the jobs test used spannable text, and both must lay out the
        // same way.
        postNotification(service, "com.facebook.orca", title, text, null);
        // Title and text are cut at 15 and 45 bytes and exactly fill the row, so no 0xFF padding
        // remains.
        assertArrayEquals(concat(title.substring(0, 15).getBytes(), text.substring(0, 45).getBytes()),
                NotificationService.notiContents[row]);

        // With no title the ticker fills the whole row and the text "no title" is dropped: 11
        // ticker bytes followed by 49 0xFF.
        postNotification(service, "com.facebook.orca", null, "no title", "Ann: lunch?");
        assertArrayEquals(padded("Ann: lunch?", 60), NotificationService.notiContents[row]);

        String ticker = "Ticker text that runs on well past the sixty bytes a row holds";
        postNotification(service, "com.facebook.orca", null, null, ticker);
        // A ticker longer than the row is cut at 60 bytes.
        assertArrayEquals(ticker.substring(0, 60).getBytes(), NotificationService.notiContents[row]);

        postNotification(service, "com.facebook.orca", null, null, null);
        // Nothing usable gives a row of 60 0xFF bytes, not an unchanged one.
        assertArrayEquals(padded("", 60), NotificationService.notiContents[row]);

        Notification inbox = new Notification();
        inbox.extras.putString(Notification.EXTRA_TITLE, "Chat");
        inbox.extras.putString(Notification.EXTRA_TEXT, "2 messages");
        // When text lines are present, the last line replaces EXTRA_TEXT in the text field.
        inbox.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, new CharSequence[]{"first", "last"});
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.facebook.orca");
        event.setParcelableData(inbox);
        try {
            service.onAccessibilityEvent(event);
        } catch (LinkageError endsAtCmdController) {
            // the band part is not exercised here
        }
        assertArrayEquals(concat(padded("Chat", 15), padded("last", 45)), NotificationService.notiContents[row]);
    }

    @Test
    public void switchedOffUninstalledOrUnlistedNotificationsStayOff() {
        NotificationService service = startNotificationService().get();
        service.onServiceConnected();
        Application app = RuntimeEnvironment.getApplication();
        install("com.whatsapp");
        install("com.example.chat");
        // Filling every row with 7 makes any write visible, including a write of 0xFF padding.
        for (byte[] row : NotificationService.notiContents) {
            Arrays.fill(row, (byte) 7);
        }
        byte[][] before = copyRows();

        // Listed but not installed: the row must stay as it was.
        postNotification(service, "com.tencent.mm", "Tom", "listed, not installed", null);
        // Installed but not in the list, so no row exists for it.
        postNotification(service, "com.example.chat", "Eve", "installed, not listed", null);
        // Only notification state changes are handled; a click event from a listed, installed
        // package is ignored.
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        click.setPackageName("com.whatsapp");
        service.onAccessibilityEvent(click);
        // Each of the three switches is turned off in turn, read back with default true so that
        // only a stored false passes, and then turned on again before the next one.
        for (String key : new String[]{"com.whatsapp", NotificationEntry.KEY_OPEN_NOTI, NotificationEntry.KEY_ALLOW_APP}) {
            NotificationService.putConfigWithKey(app, key, false);
            assertEquals(false, NotificationService.getConfigWithKey(app, key, true));
            postNotification(service, "com.whatsapp", "Bob", "switched off by " + key, null);
            NotificationService.putConfigWithKey(app, key, true);
        }
        // No event above may have changed any row.
        assertTrue(Arrays.deepEquals(before, copyRows()));

        // With every switch back on the same package writes its row again, so the earlier silence
        // came from the switches.
        postNotification(service, "com.whatsapp", "Bob", "on again", null);
        assertArrayEquals(concat(padded("Bob", 15), padded("on again", 45)), NotificationService.notiContents[27 - 19]);

        // With details off only the title is kept for the band.
        NotificationService.putConfigWithKey(app, NotificationEntry.KEY_SHOW_DETAIL, false);
        // With details off, the text field comes out as 45 0xFF bytes while the title is kept.
        postNotification(service, "com.whatsapp", "Bob", "not for the band", null);
        assertArrayEquals(concat(padded("Bob", 15), padded("", 45)), NotificationService.notiContents[27 - 19]);
        // Restored so the stored setting does not linger into later posts.
        NotificationService.putConfigWithKey(app, NotificationEntry.KEY_SHOW_DETAIL, true);
    }

    @Test
    public void callStatesGiveTheirTypesAndNeedThePermission() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(LibraryJobsTest.ContactsProvider.class).create("com.android.contacts");
        RecordingCallReceiver receiver = new RecordingCallReceiver();

        // Without READ_PHONE_STATE the receiver hands nothing on, even for a ringing call.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER));
        assertEquals(Collections.emptyList(), receiver.calls);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Phone-state permission alone: the call is handed on with an empty name and reaches the
        // band.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With READ_CONTACTS the name is found. An answered call is type 2 and does not go on to
        // the band.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER));
        // An idle state is type 0. The number is unknown to ContactsProvider, so the name is empty
        // and nothing goes to the band.
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+4420"));
        assertEquals(Arrays.asList("1 " + NUMBER + "  band", "2 " + NUMBER + " Alice", "0 +4420 "), receiver.calls);

        // The name packet's two flag bytes tell a ringing call (1) and an answered one (2) from the rest.
        assertArrayEquals(new byte[]{1, 0}, Arrays.copyOf(CallReceiver.parser337BNumberNameToByte(1, "Alice"), 2));
        assertArrayEquals(new byte[]{0, 1}, Arrays.copyOf(CallReceiver.parser337BNumberNameToByte(2, "Alice"), 2));
        assertArrayEquals(new byte[]{0, 0}, Arrays.copyOf(CallReceiver.parser337BNumberNameToByte(0, "Alice"), 2));
    }

    @Test
    public void smsContentCutsSenderAndJoinedTextAndPadsWithFF() {
        // The 16-character sender is cut to 15 bytes with no padding. The band step's result is
        // not checked here.
        endsAtCmdController(() -> new SMSBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), sms("+601234567890123", "Hi")));
        assertArrayEquals(concat("+60123456789012".getBytes(), padded("Hi", 45)), SMSBroadcastReceiver.smsContent);

        String first = "This message is long enough that it ";
        String second = "came in two parts from the network.";
        // Two PDUs are joined in order: 36 plus 35 characters make 71, cut to 45, so the text
        // field has no 0xFF.
        endsAtCmdController(() -> new SMSBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), sms(NUMBER, first, second)));
        assertArrayEquals(concat(padded(NUMBER, 15), (first + second).substring(0, 45).getBytes()),
                SMSBroadcastReceiver.smsContent);
    }

    @Test
    public void bytesReadAsUnsignedBigEndian() {
        // Bytes are read as unsigned and most significant first: 0xFF 0xFE gives 255 * 256 + 254 =
        // 65534, not a negative value.
        assertEquals(65534, ParserData.byteArrayToInt(new byte[]{(byte) 0xff, (byte) 0xfe}));
        // The 0x80 in the middle must not sign-extend, giving 0x01800F, which is 98319.
        assertEquals(0x01800f, ParserData.byteArrayToInt(new byte[]{0x01, (byte) 0x80, 0x0f}));
        // (byte) 200 is stored as -56 and must come back as 200.
        assertEquals(200, ParserData.byteToInt((byte) 200));
    }

    @Test
    public void dayPacketsFillRowsAndSlotIndexes() {
        RecordingCallback callback = new RecordingCallback();
        // The last packet is 7 bytes: 4 lead bytes, the two bytes of 300, and one byte of 400.
        ParserData.processData(RuntimeEnvironment.getApplication(), MAC, callback,
                Arrays.asList(dayPacket(2023, 12, 31, 123456, 98765, 200),
                        slotPacket(1, 2, 3, 4, 5, 6, 7, 8), Arrays.copyOf(slotPacket(300, 400), 7)));
        SportDayData day = DbSprotDayData.getInstance().findAll(null, null, null, null).get(0);
        assertEquals("2023-12-31 123456 98765 200", day.getDateString() + " " + day.getTotalStep() + " "
                + day.getTotalDist() + " " + day.getTotalCaloric());
        List<HistorySport> slots = DbHistorySport.getInstance().findAll(null, null, "idx");
        // Eight slots from the full packet plus one from the cut packet; the half slot left over
        // from 400 is dropped.
        assertEquals(9, slots.size());
        // Indexes continue across packets, so the 300 gets index 8 rather than restarting at 0.
        assertEquals("8 300", slots.get(8).getIndex() + " " + slots.get(8).getStepNum());
        assertEquals(1, callback.days.size());

        // A null cache adds nothing and calls back nothing.
        ParserData.processData(RuntimeEnvironment.getApplication(), MAC, callback, null);
        // A day record one byte short of 20 is refused.
        ParserData.processData(RuntimeEnvironment.getApplication(), MAC, callback,
                Collections.singletonList(Arrays.copyOf(dayPacket(2024, 1, 1, 1, 1, 1), 19)));
        // Neither call above reported a day or stored a row.
        assertEquals(1, callback.days.size());
        assertEquals(1, DbSprotDayData.getInstance().findAll(null, null, null, null).size());
    }

    @Test
    public void livePacketStoresToday() {
        RecordingCallback callback = new RecordingCallback();
        // Drops the four lead bytes, leaving 16: four zero date bytes followed by the three
        // four-byte totals.
        byte[] live = Arrays.copyOfRange(dayPacket(0, 0, 0, 70000, 5200, 260), 4, 20);
        // 15 bytes, one short, so nothing is stored or reported.
        ParserData.processRealTimeData(RuntimeEnvironment.getApplication(), MAC, callback, Arrays.copyOf(live, 15));
        assertEquals(0, callback.days.size());

        ParserData.processRealTimeData(RuntimeEnvironment.getApplication(), MAC, callback, live);
        SportDayData today = DbSprotDayData.getInstance().findAll(null, null, null, null).get(0);
        // The row is dated today from the device clock, as the packet's date bytes are zero.
        assertEquals(DateUtil.dataToString(new Date(), "yyyy-MM-dd") + " 70000 5200 260", today.getDateString() + " "
                + today.getTotalStep() + " " + today.getTotalDist() + " " + today.getTotalCaloric());
        assertEquals(1, callback.days.size());
    }

    /**
     * Clones each row so the snapshot keeps its values when notiContents rows are written later.
     */
    private static byte[][] copyRows() {
        byte[][] rows = new byte[NotificationService.notiContents.length][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = NotificationService.notiContents[i].clone();
        }
        return rows;
    }
}
