/*
 * Drives the band library's jobs end to end under Robolectric and holds helpers that
 * LibraryRulesTest imports statically. Each test feeds one entry point an input shaped like the
 * platform's: an accessibility notification event, a phone-state intent, an SMS_RECEIVED intent
 * built from raw PDUs, or cached sync packets. It then checks what lands in the library's static
 * buffers, in the recording subclasses or in DataActivity's text. Polling helpers idle the main
 * looper for up to five seconds wherever a result arrives later. A LinkageError thrown by a step
 * is read as the run having reached CmdController, so band-bound paths are checked up to that
 * point.
 */
package com.minozo.isportlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.widget.TextView;

import com.minozo.isportlibrary.call.CallReceiver;
import com.minozo.isportlibrary.call.SMSBroadcastReceiver;
import com.minozo.isportlibrary.entry.SportDayData;
import com.minozo.isportlibrary.services.NotificationService;
import com.minozo.isportlibrary.services.bleservice.OnBleCallback;
import com.minozo.isportlibrary.tools.ParserData;
import com.quanomex.ihealth.DataActivity;
import com.quanomex.ihealth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One test a job of the band library: notification forwarding, incoming calls, SMS content and
 * the library side of sync.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Shared by both test classes as sender and caller number. ContactsProvider answers a lookup
     * only for this value, and sms() encodes its 11 digits after dropping the plus.
     */
    static final String NUMBER = "+60123456789";

    // The service reads its package list, keeps its state flag, and a listed app's
    // notification is laid out for the band.
    @Test
    public void notificationOfListedAppReachesTheBandMessage() {
        // The service's static fields such as notiType are only checked as filled once this
        // returns, and the NotificationService reads below rely on that.
        ServiceController<NotificationService> controller = startNotificationService();
        NotificationService service = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        service.onServiceConnected();
        // onServiceConnected stores the state flag as true. Reading it with default false proves
        // that the stored value is returned, not the default.
        assertTrue(NotificationService.getConfigWithKey(app, NotificationService.NOTI_SERVIE_STATE, false));

        install("com.whatsapp");
        // Messaging apps post styled text.
        postNotification(service, "com.whatsapp", new SpannableString("Bob"), new SpannableString("Hello"), null);
        // The messaging package has code 27 and rows are indexed from code 19, so row 8 holds it:
        // 3 title bytes then 12 0xFF bytes, followed by 5 text bytes then 40 0xFF bytes.
        assertArrayEquals(concat(padded("Bob", 15), padded("Hello", 45)), NotificationService.notiContents[27 - 19]);

        controller.unbind();
        // Unbinding clears the flag. The default here is true, so only a stored false passes.
        assertFalse(NotificationService.getConfigWithKey(app, NotificationService.NOTI_SERVIE_STATE, true));
    }

    // A ringing call with READ_PHONE_STATE hands type 1, number and contact name on, and on to
    // the band.
    @Test
    public void ringingCallHandsTypeNumberAndNameOn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Checks that the manifest registers exactly CallReceiver for the phone-state action,
        // since the receiver is then called directly instead of through a broadcast.
        assertReceiver(phoneState, CallReceiver.class);
        // Registers the fake contacts provider under the contacts authority so the receiver's name
        // lookup finds one match.
        Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
        // Both permissions are granted up front. The rules test shows that without
        // READ_PHONE_STATE nothing is recorded, and without READ_CONTACTS the name stays empty.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);

        RecordingCallReceiver receiver = new RecordingCallReceiver();
        receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER));
        // Exactly one entry: type 1 for ringing, the number, the name ContactsProvider returns,
        // and the band marker because the super call reached CmdController.
        assertEquals(Arrays.asList("1 " + NUMBER + " Alice band"), receiver.calls);
    }

    // An SMS delivered through the system fills smsContent with sender and text, then goes on
    // to the band.
    @Test
    public void receivedSmsFillsSmsContent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent sms = sms(NUMBER, "See you at 8");
        assertReceiver(sms, SMSBroadcastReceiver.class);
        // Sent through the system so that the manifest registration, not a direct call, delivers
        // it. Idling the main looper runs onReceive, and that run must end at CmdController.
        app.sendBroadcast(sms);
        assertTrue(endsAtCmdController(() -> shadowOf(Looper.getMainLooper()).idle()));
        // 15-byte sender: 12 characters plus three 0xFF. 45-byte text: 12 bytes plus 33 0xFF.
        assertArrayEquals(concat(padded(NUMBER, 15), padded("See you at 8", 45)), SMSBroadcastReceiver.smsContent);
    }

    // Sync, library side: a synced day's packets become the rows DataActivity shows.
    @Test
    public void syncedDayIsStoredAndShown() {
        RecordingCallback callback = new RecordingCallback();
        List<byte[]> cache = new ArrayList<>();
        // One day record followed by one slot packet of eight two-byte counts; positions 1 and 7
        // carry 120 and 45.
        cache.add(dayPacket(2024, 3, 9, 8765, 6100, 312));
        cache.add(slotPacket(0, 120, 0, 0, 0, 0, 0, 45));
        // processData parses the cached packets in order, stores the rows and reports each parsed
        // day through sportDayDataUpdate, once here.
        ParserData.processData(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:FF", callback, cache);
        assertEquals(1, callback.days.size());
        assertEquals("2024-03-09", callback.days.get(0).getDateString());

        // Type 0 shows the stored day rows as text with quoted keys. Matching each key and value
        // pair as a substring keeps the check independent of field order.
        String days = shownData(0);
        assertTrue(days, days.contains("\"mac\":\"AA:BB:CC:DD:EE:FF\"") && days.contains("\"dateString\":\"2024-03-09\"")
                && days.contains("\"totalStep\":8765") && days.contains("\"totalDist\":6100") && days.contains("\"totalCaloric\":312"));
        String slots = shownData(1);
        // Slot indexes follow position in the packet, so the 120 at position 1 gets index 1 and
        // the 45 at position 7 gets index 7.
        assertTrue(slots, slots.contains("\"index\":1,\"stepNum\":120") && slots.contains("\"index\":7,\"stepNum\":45"));
    }

    // ---- helpers shared with LibraryRulesTest ----

    /** Creates the service as the system does and waits for its package list to be read. */
    static ServiceController<NotificationService> startNotificationService() {
        // create() runs onCreate only. The service is not bound, so calling onServiceConnected is
        // left to the caller.
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        // notiType may still be null when create() returns, so the loop idles the main looper and
        // yields for up to five seconds of wall time. The assertion below turns a timeout into a
        // failure with a message.
        long deadline = System.currentTimeMillis() + 5000;
        while (NotificationService.notiType == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertNotNull("package list not read", NotificationService.notiType);
        return controller;
    }

    /**
     * Registers a bare package with the shadow package manager so that the service sees it as
     * installed. A listed package not installed this way is ignored, as the rules test shows.
     */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Posts a notification event; a built message goes on to CmdController, where the run ends. */
    static void postNotification(NotificationService service, String packageName, CharSequence title, CharSequence text, String ticker) {
        // Title and text go into the extras as CharSequence, so callers can pass spannable text,
        // plain text or null. The rules test shows tickerText filling the whole row when the title
        // is null.
        android.app.Notification notification = new android.app.Notification();
        notification.extras.putCharSequence(android.app.Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(android.app.Notification.EXTRA_TEXT, text);
        notification.tickerText = ticker;
        android.view.accessibility.AccessibilityEvent event = android.view.accessibility.AccessibilityEvent
                .obtain(android.view.accessibility.AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setParcelableData(notification);
        // The result is ignored: callers inspect notiContents instead, and an event the service
        // drops never reaches CmdController.
        endsAtCmdController(() -> service.onAccessibilityEvent(event));
    }

    /** Runs the step; true when it went on to CmdController, where a band run ends here. */
    static boolean endsAtCmdController(Runnable step) {
        // A normal return means the step never reached CmdController. Any throwable other than
        // LinkageError propagates and fails the test.
        try {
            step.run();
            return false;
        } catch (LinkageError endsAtCmdController) {
            return true;
        }
    }

    static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** An SMS_RECEIVED intent carrying one GSM deliver PDU per part, text in UCS-2. */
    static Intent sms(String sender, String... parts) {
        // One PDU per part, each with the same sender; the receiver is expected to join the parts
        // in order.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Only digits are encoded: "+60123456789" gives the 11 digits "60123456789".
            String digits = sender.replace("+", "");
            byte[] text = parts[i].getBytes(StandardCharsets.UTF_16BE);
            // Size is 4 header bytes, one byte per two digits rounded up, 10 bytes for protocol,
            // coding, the 7-byte time stamp and the length, then the text. For NUMBER and "See you
            // at 8" that is 4 + 6 + 10 + 24 = 44.
            byte[] pdu = new byte[4 + (digits.length() + 1) / 2 + 10 + text.length];
            int p = 0;
            pdu[p++] = 0x00;                    // no service centre
            pdu[p++] = 0x04;                    // SMS-DELIVER
            // The address length counts digits, not bytes.
            pdu[p++] = (byte) digits.length();
            pdu[p++] = (byte) 0x91;             // international number
            // Digits are packed two per byte with the first digit in the low nibble, so "60"
            // becomes 0x06. With an odd count the last high nibble is 0xF, so the trailing 9
            // becomes 0xF9.
            for (int d = 0; d < digits.length(); d += 2) {
                int low = digits.charAt(d) - '0';
                int high = d + 1 < digits.length() ? digits.charAt(d + 1) - '0' : 0xf;
                pdu[p++] = (byte) (high << 4 | low);
            }
            pdu[p++] = 0x00;                    // protocol
            pdu[p++] = 0x08;                    // UCS-2
            // The time stamp bytes stay zero, as new arrays start zeroed.
            p += 7;                             // time stamp
            // The length is the UCS-2 byte count, two per character, so a part of more than 127
            // characters would not fit this one-byte field.
            pdu[p++] = (byte) text.length;
            System.arraycopy(text, 0, pdu, p, text.length);
            pdus[i] = pdu;
        }
        // The "3gpp" format extra marks the PDUs as GSM for the platform's SMS parser.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    static void assertReceiver(Intent intent, Class<?> receiver) {
        // The lookup goes through the package manager, so it finds only receivers declared in the
        // manifest.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, found.size());
        assertEquals(receiver.getName(), found.get(0).activityInfo.name);
    }

    /** The text's UTF-8 bytes padded with 0xFF to the length. */
    static byte[] padded(String text, int length) {
        // Text longer than the length is cut rather than refused: padded("abc", 2) gives 'a', 'b'.
        // A cut can split a multi-byte UTF-8 character.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[length];
        Arrays.fill(out, (byte) 0xff);
        System.arraycopy(bytes, 0, out, 0, Math.min(length, bytes.length));
        return out;
    }

    static byte[] concat(byte[] a, byte[] b) {
        // Copies a, then appends b. Joining a 15-byte and a 45-byte array gives the 60-byte row
        // layout.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static byte[] dayPacket(int year, int month, int day, int steps, int distance, int calories) {
        // A 20-byte day record: four fixed lead bytes, the year as two big-endian bytes, month and
        // day as one byte each, then steps, distance and calories as four big-endian bytes each.
        // 2024 becomes 0x07 0xE8, and 8765 becomes 00 00 22 3D.
        return new byte[]{(byte) 0xbe, 2, 1, (byte) 0xfe, (byte) (year >> 8), (byte) year, (byte) month, (byte) day,
                (byte) (steps >> 24), (byte) (steps >> 16), (byte) (steps >> 8), (byte) steps,
                (byte) (distance >> 24), (byte) (distance >> 16), (byte) (distance >> 8), (byte) distance,
                (byte) (calories >> 24), (byte) (calories >> 16), (byte) (calories >> 8), (byte) calories};
    }

    static byte[] slotPacket(int... steps) {
        // Four leading zero bytes, then each count as two big-endian bytes, so counts above 65535
        // lose their high bits. Eight counts make 20 bytes.
        byte[] packet = new byte[4 + steps.length * 2];
        for (int k = 0; k < steps.length; k++) {
            packet[4 + k * 2] = (byte) (steps[k] >> 8);
            packet[5 + k * 2] = (byte) steps[k];
        }
        return packet;
    }

    /** What DataActivity shows for the type, once its database read has come back. */
    static String shownData(int type) {
        // The type extra picks what is shown: 0 for day rows, 1 for slot rows, as the sync test
        // uses it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataActivity.class).putExtra("type", type);
        DataActivity activity = Robolectric.buildActivity(DataActivity.class, intent).setup().get();
        TextView shown = activity.findViewById(R.id.tv_show_data);
        // Polls because the database read comes back later. After five seconds the still empty
        // text is returned, and the caller's assertion fails with it as its message.
        long deadline = System.currentTimeMillis() + 5000;
        while (shown.getText().length() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return shown.getText().toString();
    }

    /** Records what the receiver hands to sendCommingPhoneNumber. */
    static class RecordingCallReceiver extends CallReceiver {
        /**
         * One entry per call, in call order.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void sendCommingPhoneNumber(int type, Context context, String phoneNumber, String name) {
            // The super call runs in full; the flag records only whether it got as far as
            // CmdController.
            boolean band = endsAtCmdController(() -> super.sendCommingPhoneNumber(type, context, phoneNumber, name));
            // Formats the entry as "type number name" plus " band". An empty name leaves two
            // spaces, as in "1 +60123456789  band".
            calls.add(type + " " + phoneNumber + " " + name + (band ? " band" : ""));
        }
    }

    static class RecordingCallback implements OnBleCallback {
        /**
         * The days the parser reported, in order. The connection and sync callbacks are left empty
         * because no test checks them.
         */
        final List<SportDayData> days = new ArrayList<>();

        @Override
        public void connectState(BluetoothDevice device, int state) {
        }

        @Override
        public void connectionError(BluetoothDevice device, int state) {
        }

        @Override
        public void syncState(int state) {
        }

        @Override
        public void sportDayDataUpdate(SportDayData data) {
            days.add(data);
        }
    }

    /** The contacts provider, knowing one contact: Alice at NUMBER. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Filter-style lookup URIs carry the number as their last path segment; other queries
            // pass it as the first selection argument.
            String number = uri.getPath().contains("/filter/") ? uri.getLastPathSegment() : selectionArgs[0];
            // Columns follow the requested projection. An unknown number gives an empty cursor,
            // which the call tests then see as an empty name.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (NUMBER.equals(number)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // The display_name column gets the contact's name, and every other requested
                    // column gets the number.
                    row[i] = "display_name".equals(projection[i]) ? "Alice" : NUMBER;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
