package com.minozo.isportlibrary.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.minozo.isportlibrary.call.SMSBroadcastReceiver;
import com.minozo.isportlibrary.entry.AlarmEntry;
import com.minozo.isportlibrary.entry.AutoSleep;
import com.minozo.isportlibrary.entry.BaseDevice;
import com.minozo.isportlibrary.entry.DeviceInfo;
import com.minozo.isportlibrary.entry.DisplaySet;
import com.minozo.isportlibrary.entry.HeartData;
import com.minozo.isportlibrary.entry.HeartTiming;
import com.minozo.isportlibrary.entry.NotificationEntry;
import com.minozo.isportlibrary.entry.SedentaryRemind;
import com.minozo.isportlibrary.entry.SleepEntry;
import com.minozo.isportlibrary.entry.UserInfo;
import com.minozo.isportlibrary.entry.WristMode;
import com.minozo.isportlibrary.services.NotificationService;
import com.minozo.isportlibrary.services.bleservice.OnDeviceSetting;
import com.minozo.isportlibrary.services.bleservice.OnHeartListener;
import com.minozo.isportlibrary.tools.DateUtil;
import com.minozo.isportlibrary.tools.ParserData;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * mBluetoothGatt, mGattService, state, syncState, callback, context, logBuilder, currentMac,
 * hasSyncBaseTime and the preference helpers putString, getString and removeString are inherited
 * from BaseController; GATT callbacks arrive here because connect passes this object to
 * connectGatt.
 */
public class CmdController extends BaseController {

    /**
     * Candidate main services; onServicesDiscovered checks MAIN_SERVICE_DEFAULT first, falls back
     * to MAIN_SERVICE_ANCS, and disconnects when the peripheral offers neither.
     */
    public static final UUID MAIN_SERVICE_DEFAULT = UUID.fromString("");
    public static final UUID MAIN_SERVICE_ANCS = UUID.fromString("");
    /**
     * Default send, receive and realtime characteristics, used when the chosen main service lacks
     * the ANCS counterpart declared further down.
     */
    public static final UUID SEND_DATA_CHAR_DEFAULT = UUID.fromString("");
    public static final UUID RECEIVE_DATA_CHAR_DEFAULT = UUID.fromString("");
    public static final UUID REALTIME_RECEIVE_DATA_CHAR_DEFAULT = UUID.fromString("");
    //Heart
    public static final UUID HEARTRATE_SERVICE_UUID = UUID.fromString("");
    /**
     * Heart rate measurement characteristic: onDescriptorWrite enables it once the receive
     * characteristic is ready, and onCharacteristicChanged decodes its values before any other
     * dispatch.
     */
    public static final UUID HEARTRATE_SERVICE_CHARACTER = UUID.fromString("");
    /**
     * Client configuration descriptor that internalEnableIndications and
     * internalEnableNotifications write to switch updates on at the peripheral.
     */
    public static final UUID UUID_DESCRIPTOR = UUID.fromString("");
    /**
     * ANCS-variant characteristics; each one replaces its default counterpart when it is present
     * on the discovered main service.
     */
    public static final UUID REALTIME_RECEIVE_DATA_CHAR_ANCS = UUID.fromString("");
    public static final UUID SEND_DATA_CHAR_ANCS = UUID.fromString("");
    public static final UUID RECEIVE_DATA_CHAR_ANCS = UUID.fromString("");
    public static final UUID ff01 = UUID.fromString("");
    public static final UUID ff02 = UUID.fromString("");
    public static final UUID ff04 = UUID.fromString("");
    /**
     * Static and mutable unlike its neighbours: onServicesDiscovered reassigns it per connection
     * to the ANCS or default realtime characteristic, and handleCharacterisicChanged, notiHandler
     * and onDescriptorWrite read it.
     */
    public static UUID REALTIME_RECEIVE_DATA_CHAR = REALTIME_RECEIVE_DATA_CHAR_DEFAULT;
    /**
     * Singleton created lazily by getInstance; the constructor is private.
     */
    private static CmdController sInstance;
    /**
     * Main-looper handler created together with the singleton; handleCharacterisicChanged posts
     * reply parsing onto it 100 ms after a packet arrives on the send characteristic.
     */
    private static Handler handler;
    private String TAG = CmdController.class.getSimpleName();

    /**
     * Chosen per connection in onServicesDiscovered; sendCommand writes to SEND_DATA_CHAR under
     * MAIN_SERVICE, and handleCharacterisicChanged parses replies arriving on the same UUID.
     */
    private UUID SEND_DATA_CHAR;
    private UUID RECEIVE_DATA_CHAR;
    private UUID MAIN_SERVICE;

    /**
     * Last command whose write started and whose text lacks the two markers checked in
     * sendCommand; commandHandler message 16 writes it again after a matching reply.
     */
    private byte[] mLastCommand;

    /**
     * Raw list of byte[] packets received on RECEIVE_DATA_CHAR for the day being synced, wrapped
     * as a synchronized list because packets are added on the GATT callback thread while parsing
     * runs on the main looper. It is set to null after ParserData.processData consumes it and when
     * a sync start reply arrives.
     */
    private List mCache;
    /**
     * Per-day watchdog armed by initDataTimer after each day request; if syncState is still
     * CONNECTING after 10 s it reports sync state 3 through the callback.
     */
    private Timer dataTimer;
    private TimerTask dataTask;
    /**
     * True from each connection state change until commandHandler message 18 starts the first
     * automatic sync.
     */
    private boolean isFirstTimeSync = true;

    /**
     * Resend timer for sendPrivacy: while the link is up the frame is sent again every 2.5 s until
     * the acceptance reply cancels it in the branch that calls connectSuccess.
     */
    private Timer lidlTimeOut;
    private TimerTask lidlTimeOutTask;

    /**
     * First day of the history sync, month 1-based; set from the sync start reply, clamped there
     * and possibly replaced by the stored last sync date, then advanced by getCalendar through
     * dayCount.
     */
    private int startYear;
    private int startMonth;
    private int startDay;


    /**
     * Days past the start date already requested in this run; getCalendar increments it before
     * adding, and it returns to 0 when a run starts, when it finishes, and when the link
     * disconnects.
     */
    private int dayCount = 0;
    /**
     * Receives heart rate samples decoded in onCharacteristicChanged; readings of 30 or less are
     * dropped first.
     */
    private OnHeartListener onHeartListener;
    /**
     * Listener for setting acknowledgements, queried values, battery level, RSSI and the raw text
     * of replies; each call site checks it for null.
     */
    public OnDeviceSetting dsCallBack;


    private BluetoothDevice bleDevice;


    /**
     * Raw newState of the last onConnectionStateChange. It differs from state, which is reset to
     * DISCONNECTED on each state change and set to CONNECTED by connectSuccess after the
     * handshake; notification setup, sendDeviceInfo, setRealTime and the privacy resend test this
     * field so they can run before the handshake ends.
     */
    private int tempConnectedState = BluetoothGatt.STATE_DISCONNECTED;

    /**
     * Heart rate service, looked up after the receive characteristic's descriptor write succeeds;
     * setHeartRateCharacteristicNotifi refuses to run while it is null.
     */
    private BluetoothGattService mGattService_HeartRate;

    /**
     * Set when the receive characteristic's descriptor write succeeds; notiHandler message 2 and
     * setHeartDescription skip their work once it is true.
     */
    private boolean isFF02Success = false;
    /**
     * Recomputed on each successful descriptor write as whether that write was for SEND_DATA_CHAR,
     * so a later success on another characteristic sets it back to false; notiHandler message 1
     * skips the write while it is true.
     */
    private boolean isFF01Success = false;

    /**
     * Device passed to connect(BaseDevice...) and cleared by disconnect; its device type selects
     * the notification sequence, the handshake path and which commands are sent.
     */
    private BaseDevice baseDevice;

    /**
     * Caller name and number stored by sendPhoneNum(String, String); commandHandler message 19
     * later sends the name, and a matching reply or any connection state change clears both.
     */
    private String name, phone;
    /**
     * Set when the device acknowledges the realtime frame, so commandHandler message 17 stops
     * calling setRealTime for the rest of this connection.
     */
    private boolean hasOpenRealTime = false;

    private List<Map<Integer, byte[][]>> listNotiContent = Collections.synchronizedList(new ArrayList<Map<Integer, byte[][]>>());

    /**
     * Built with the default constructor, so it posts to the looper of the thread that creates the
     * singleton; it carries the 100 ms heart rate and 200 ms notification retries.
     */
    private Handler enableNotiHandler = new Handler();

    /**
     * Main-looper handler whose messages 1 to 4 each enable one characteristic; callers post them
     * with staggered delays so descriptor writes do not overlap, since Android accepts one
     * outstanding GATT operation at a time.
     */
    private Handler notiHandler;

    /**
     * Keeps the context of the first getInstance call and builds notiHandler on that context's
     * main looper.
     */
    private CmdController(Context context) {
        logBuilder = new StringBuilder();
        this.context = context;
        if (notiHandler == null) {
            notiHandler = new Handler(context.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Message numbers are the steps posted by setEnableNotification and
                    // onDescriptorWrite; each step enables a single characteristic on the current
                    // connection.
                    switch (msg.what) {
                        case 1:
                            // Skipped once the send characteristic's indication is confirmed, so a
                            // repeated post does not write its descriptor twice.
                            if (!isFF01Success) {
                                enableNotification(MAIN_SERVICE, SEND_DATA_CHAR, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }

                            break;
                        case 2:
                            // Runs for a known device and until the receive characteristic's
                            // indication has succeeded.
                            if (baseDevice != null) {
                                int deviceType = baseDevice.getDeviceType();
                                if (!isFF02Success) {
                                    enableNotification(MAIN_SERVICE, RECEIVE_DATA_CHAR, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                }

                            }

                            break;
                        case 3:
                            // Realtime data uses notifications rather than indications, and this
                            // step has no completion guard.
                            enableNotification(MAIN_SERVICE, REALTIME_RECEIVE_DATA_CHAR, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            break;

                        case 4:
                            // Enables a separate service and characteristic pair, both named
                            // inline rather than through the constants above.
                            enableNotification(UUID.fromString(""), UUID.fromString(""), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                            break;
                    }
                }
            };
        }
    }


    /**
     * Enables indications by writing the client configuration descriptor.
     *
     * @param characteristic the {@link BluetoothGattCharacteristic} to enable indications on
     * @return whether the descriptor write was started
     */
    private boolean internalEnableIndications(BluetoothGattCharacteristic characteristic) {
        // Copies the connection into a local so a concurrent reset of mBluetoothGatt cannot change
        // it between the null check and the write.
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null)
            return false;
        // A characteristic without the indicate property gives false without touching the device;
        // enableNotification treats that like any other failure and schedules a retry.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)
            return false;
        // setCharacteristicNotification only routes updates locally; the peripheral starts sending
        // once the client configuration descriptor is written, and writeDescriptor returns false
        // while another GATT operation is pending.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * Same steps as internalEnableIndications, but it checks PROPERTY_NOTIFY and writes
     * ENABLE_NOTIFICATION_VALUE.
     */
    private boolean internalEnableNotifications(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null)
            return false;
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * Double-checked creation of the singleton; the context of the first call is kept and later
     * contexts are ignored, and the static reply handler is bound to that context's main looper.
     */
    public static CmdController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CmdController.class) {
                if (sInstance == null) {
                    sInstance = new CmdController(context);
                    if (handler == null) {
                        handler = new Handler(context.getMainLooper());
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns null for a null address; BluetoothAdapter.getRemoteDevice throws
     * IllegalArgumentException for a malformed one.
     */
    public BluetoothDevice getDeviceWithAdress(String mac) {
        if (mac == null) {
            return null;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        return device;
    }

    /**
     * Remembers the device for type checks, then connects through connect(String), which uses
     * autoConnect true.
     */
    public void connect(BaseDevice device) {
        baseDevice = device;
        connect(device.getMac());
    }

    public void connect(BaseDevice device, boolean autoConnect) {
        baseDevice = device;
        connect(device.getMac(), autoConnect);
    }

    /**
     * currentMac keys the cmd_last_sync_time preference used by the history sync; the returned
     * connection replaces mBluetoothGatt, and this controller receives its callbacks.
     */
    public void connect(String mac, boolean autoConnect) {
        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }
        logBuilder.append(DateUtil.dataToString(new Date(), "")+" CmdController connect()"+"\r\n");
        currentMac = mac;
        mBluetoothGatt = getDeviceWithAdress(mac).connectGatt(context, autoConnect, this);
    }

    /**
     * Same as the two-argument form with autoConnect true, so Android waits for the device to come
     * into range instead of giving up after a short attempt.
     */
    public void connect(String mac) {
        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }
        logBuilder.append(DateUtil.dataToString(new Date(), "")+" CmdController connect()"+"\r\n");
        currentMac = mac;
        mBluetoothGatt = getDeviceWithAdress(mac).connectGatt(context, true, this);
    }

    /**
     * Clears baseDevice at once; closing the connection and resetting state happen later in
     * onConnectionStateChange when the disconnected state arrives.
     */
    public void disconnect() {
        baseDevice = null;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        Log.e(TAG, " disconnect()");
        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }
        logBuilder.append(DateUtil.dataToString(new Date(), "")+" CmdController disconnect()"+"\r\n");
    }

    /**
     * Forgets the stored last sync date for that address, so the next sync start relies on the
     * date reported by the device.
     */
    public void unbindDevice(String address) {
        removeString("cmd_last_sync_time" + address);
    }

    public void setOnHeartListener(OnHeartListener onHeartListener) {
        this.onHeartListener = onHeartListener;
    }

    public void setDeviceSetting(OnDeviceSetting ds) {
        this.dsCallBack = ds;
    }

    /**
     * Sent only after the handshake, because state stays DISCONNECTED until connectSuccess.
     */
    public void findDevice() {
        if (state == BluetoothGatt.STATE_CONNECTED)
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, new byte[]{});
    }

    /**
     * Enables heart rate notifications and, when that fails, retries every 100 ms with the
     * characteristic looked up again from mGattService_HeartRate; the loop ends when a write
     * starts or when a guard below fails, such as the link dropping.
     */
    private boolean setHeartRateCharacteristicNotifi(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null || mBluetoothGatt == null || mGattService_HeartRate == null || tempConnectedState != BluetoothGatt.STATE_CONNECTED) {
            return false;
        }
        final boolean isHeartSuccess = internalEnableNotifications(characteristic);
        if (!isHeartSuccess) {
            final BluetoothGattCharacteristic heartRateCharacteristic = mGattService_HeartRate.getCharacteristic(HEARTRATE_SERVICE_CHARACTER);
            if (heartRateCharacteristic != null) {
                enableNotiHandler.postDelayed(new Runnable() {

                    public void run() {

                        setHeartRateCharacteristicNotifi(heartRateCharacteristic, true);
                    }
                }, 100);
            }
        }
        return isHeartSuccess;
    }

    /**
     * Looks the service up on the current connection; the overload it calls rejects a null
     * service.
     */
    public void enableNotification(UUID uuid_service, UUID uuid_character, byte[] value) {
        if (mBluetoothGatt != null) {
            BluetoothGattService tService = mBluetoothGatt.getService(uuid_service);

            enableNotification(tService, uuid_character, value);
        }
    }

    /**
     * Enables a notification or an indication; a failed descriptor write is retried after 200 ms.
     */
    public boolean enableNotification(BluetoothGattService tService, final UUID uuid_character, final byte[] value) {

        // Requires the raw link to be up but not the handshake, so this runs during connection
        // setup.
        if (tService == null || tempConnectedState != BluetoothGatt.STATE_CONNECTED) {
            return false;
        }

        BluetoothGattCharacteristic characteristic = tService.getCharacteristic(uuid_character);

        if (mBluetoothGatt == null || characteristic == null)
            return false;
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Compares references, not contents: callers must pass the BluetoothGattDescriptor
        // constants themselves, otherwise neither branch runs and nothing is written.
        if (value == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {

            boolean success = internalEnableNotifications(characteristic);

            // Retries every 200 ms for as long as the adapter is on and the link is up,
            // re-fetching the service by UUID from the current connection so the retry works on a
            // fresh object.
            if (!success && defaultAdapter != null && defaultAdapter.isEnabled() && tempConnectedState == BluetoothGatt.STATE_CONNECTED) {
                if (tService != null && tService.getUuid() != null) {
                    final BluetoothGattService bgs = mBluetoothGatt.getService(tService.getUuid());
                    enableNotiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enableNotification(bgs, uuid_character, value);
                        }
                    }, 200);
                }
            }
        } else if (value == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) {
            // Indication branch, with the same retry rule as the notification branch.
            boolean success = internalEnableIndications(characteristic);
            if (!success && defaultAdapter != null && defaultAdapter.isEnabled() && tempConnectedState == BluetoothGatt.STATE_CONNECTED) {
                if (tService != null && tService.getUuid() != null) {
                    final BluetoothGattService bgs = mBluetoothGatt.getService(tService.getUuid());
                    enableNotiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enableNotification(bgs, uuid_character, value);
                        }
                    }, 200);
                }
            }
        }


        return false;
    }

    /**
     * Advances the sync cursor: dayCount is incremented before it is added to the start date, so
     * with dayCount 0 and start day D the first call returns D + 1 at midnight and the next D + 2.
     * Each day-closing reply calls it once, so an extra call elsewhere would skip a day.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.YEAR, startYear);
        calendar.set(Calendar.MONTH, startMonth - 1);
        calendar.set(Calendar.DAY_OF_MONTH, startDay);
        dayCount++;
        calendar.add(Calendar.DATE, dayCount);
        return calendar;
    }

    /**
     * Today at midnight, the bound the sync cursor is compared against.
     */
    public Calendar getCurCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }


    /**
     * Runs on its own timer thread, so callback.syncState(3) can arrive off the main thread; a day
     * answered within 10 s cancels it through cancelDataTimer.
     */
    public void initDataTimer() {
        dataTimer = new Timer();
        dataTask = new TimerTask() {
            @Override
            public void run() {
                if (syncState == BluetoothGatt.STATE_CONNECTING && callback != null) {
                    callback.syncState(3);

                }
            }
        };
        dataTimer.schedule(dataTask, 10 * 1000);
    }

    /**
     * Cancels the watchdog and drops both references so a new one can be armed for the next day.
     */
    public void cancelDataTimer() {
        if (dataTimer != null)
            dataTimer.cancel();
        if (dataTask != null)
            dataTask.cancel();
        dataTask = null;
        dataTimer = null;
    }

    /**
     * Dispatches a changed characteristic value by the characteristic it came from.
     *
     * @param gatt
     * @param characteristic
     */
    public void handleCharacterisicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // The value is read now because parsing happens 100 ms later on the main looper.
        final byte[] data = characteristic.getValue();
        if (characteristic.getUuid().equals(SEND_DATA_CHAR)) {
            // The Thread object serves only as a Runnable: the handler calls run on the main
            // looper and start is never called, so no new thread is created and these steps run in
            // order with other main-looper work.
            handler.postDelayed(new Thread() {
                @Override
                public void run() {
                    if (data != null && data.length > 0) {
                        // Builds the text form of the packet with a per-byte format; every branch
                        // below matches the trimmed text, which is also passed to
                        // handleNotiResponse and customeCmdResult.
                        final StringBuilder stringBuilder = new StringBuilder(data.length);

                        for (byte byteChar : data) {
                            stringBuilder.append(String.format("", byteChar));
                        }
                        if (logBuilder == null) {
                            logBuilder = new StringBuilder();
                        }

                        logBuilder.append(DateUtil.dataToString(new Date(), "")+" ReceiverCmd " + stringBuilder.toString()).append("\r\n");

                        Log.e(TAG, "" + stringBuilder.toString().trim());
                        // Reply that closes a day of history: the 15 s timeout and the day
                        // watchdog are cancelled, the day's cached packets go to
                        // ParserData.processData, and the cursor moves on. Example: starting two
                        // days before today, requests go out for today minus 2, minus 1 and today,
                        // and the reply for today yields tomorrow, which ends the run.
                        if ("".equals(stringBuilder.toString().trim())) {
                            if (syncHandler.hasMessages(1)) {
                                syncHandler.removeMessages(1);
                            }
                            cancelDataTimer();
                            Calendar cal = getCalendar();
                            Calendar curCal = getCurCalendar();
                            int year = cal.get(Calendar.YEAR);
                            int month = cal.get(Calendar.MONTH);
                            int day = cal.get(Calendar.DAY_OF_MONTH);
                            int todayYear = curCal.get(Calendar.YEAR);
                            int todayMonth = curCal.get(Calendar.MONTH);
                            int todayDay = curCal.get(Calendar.DAY_OF_MONTH);


                            if (gatt != null) {
                                ParserData.processData(context, gatt.getDevice().getAddress(), callback, mCache);
                            }

                            Log.e(TAG, String.format("", year) + "-" + String.format("", (month)) + "-" + String.format("", day));


                            // The next day's packets start a fresh list, created again when the
                            // first one arrives.
                            mCache = null;
                            // Days up to today are requested with a new watchdog; passing today
                            // ends the run.
                            if (cal.getTimeInMillis() <= curCal.getTimeInMillis()) {
                                initDataTimer();
                                sendSyncDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                            } else {
                                // Ending the run resets the cursor, stores today as year-month-day
                                // with a 1-based month, the form the sync start branch splits on
                                // dashes, and reports sync state DISCONNECTED.
                                dayCount = 0;
                                String lastSyncDate = String.format("", (todayYear)) + "-" + String.format("", (todayMonth + 1)) + "-" + String.format("", todayDay);
                                putString("cmd_last_sync_time" + currentMac, lastSyncDate);
                                syncState = BluetoothGatt.STATE_DISCONNECTED;
                                if (callback != null) {
                                    callback.syncState(syncState);
                                }
                            }
                        } else if ("".equals(stringBuilder.toString().trim())) {
                            if (syncHandler.hasMessages(1)) {
                                syncHandler.removeMessages(1);
                            }
                            cancelDataTimer();
                            Calendar cal = getCalendar();
                            Calendar curCal = getCurCalendar();
                            int year = cal.get(Calendar.YEAR);
                            int month = cal.get(Calendar.MONTH);
                            int day = cal.get(Calendar.DAY_OF_MONTH);
                            Log.e(TAG, String.format("", year) + "-" + String.format("", (month)) + "-" + String.format("", day));

                            int todayYear = curCal.get(Calendar.YEAR);
                            int todayMonth = curCal.get(Calendar.MONTH);
                            int todayDay = curCal.get(Calendar.DAY_OF_MONTH);
                            ParserData.processData(context, gatt.getDevice().getAddress(), callback, mCache);

                            mCache = null;
                            if (cal.getTimeInMillis() <= curCal.getTimeInMillis()) {
                                initDataTimer();
                                sendSyncDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                            } else {
                                dayCount = 0;
                                String lastSyncDate = String.format("", (todayYear)) + "-" + String.format("", (todayMonth + 1)) + "-" + String.format("", todayDay);
                                putString("cmd_last_sync_time" + currentMac, lastSyncDate);
                                syncState = BluetoothGatt.STATE_DISCONNECTED;
                                if (callback != null) {
                                    callback.syncState(syncState);
                                }
                            }
                        } else if ("".equals(stringBuilder.toString().trim())) {
                            // Acknowledgements of settings frames; each forwards success to the
                            // listener when one is registered.
                            if (dsCallBack != null) {
                                dsCallBack.wristSetting(true);
                            }
                        } else if ("".equals(stringBuilder.toString().trim())) {
                            if (dsCallBack != null) {
                                dsCallBack.alarmDescripSetting(true);
                            }
                        } else if ("".equals(stringBuilder.toString().trim())) {
                            // no action for this response
                        } else if ("".equals(stringBuilder.toString().trim())) {
                            if (dsCallBack != null) {
                                dsCallBack.sedentarySetting(true);
                            }
                        } else if ("".equals(stringBuilder.toString().trim())) {
                            // Reply to querySedentaryInfo, decoded only when it is exactly 19
                            // bytes long.
                            parserSedentaryInfo(data);
                        } else if ("".equals(stringBuilder.toString().trim())) {
                            if (dsCallBack != null) {
                                dsCallBack.userInfoSetting(true);
                            }
                        } else if ("".equals(stringBuilder.toString().trim())) {


                            // Current user data needs at least 17 bytes, and both firmware
                            // branches read the same offsets: steps from bytes 4 and 5, calories
                            // 6, minutes 7, distance 8 and 9, user id 10 to 12, weight 13 and 14,
                            // age 15 and height 16, passed in that order.
                            if (dsCallBack != null && data.length >= 17) {
                                if (DeviceInfo.getInstance().getFirmwareHighVersion() < 89) {

                                    int step = ParserData.byteArrayToInt(new byte[]{data[4], data[5]});
                                    int calories = ParserData.byteToInt(data[6]);
                                    int mins = ParserData.byteToInt(data[7]);
                                    int distance = ParserData.byteArrayToInt(new byte[]{data[8], data[9]});
                                    int userid = ParserData.byteArrayToInt(new byte[]{data[10], data[11], data[12]});
                                    int weight = ParserData.byteArrayToInt(new byte[]{data[13], data[14]});
                                    int age = ParserData.byteToInt(data[15]);
                                    int height = ParserData.byteToInt(data[16]);
                                    dsCallBack.currentUserInfo(new int[]{step, calories, mins, distance, userid, weight, age, height});
                                } else {
                                    int step = ParserData.byteArrayToInt(new byte[]{data[4], data[5]});
                                    int calories = ParserData.byteToInt(data[6]);
                                    int mins = ParserData.byteToInt(data[7]);
                                    int distance = ParserData.byteArrayToInt(new byte[]{data[8], data[9]});
                                    int userid = ParserData.byteArrayToInt(new byte[]{data[10], data[11], data[12]});
                                    int weight = ParserData.byteArrayToInt(new byte[]{data[13], data[14]});
                                    int age = ParserData.byteToInt(data[15]);
                                    int height = ParserData.byteToInt(data[16]);
                                    dsCallBack.currentUserInfo(new int[]{step, calories, mins, distance, userid, weight, age, height});
                                }
                            }
                        } else if ("".equals(stringBuilder.toString().trim())) {
                            if (dsCallBack != null) {
                                dsCallBack.autoSleepSetting(true);
                            }
                        } else if (stringBuilder.toString().trim().contains("")) {
                            parserSleepInfo(data);
                        } else if ("".equals(stringBuilder.toString().trim())) {
                            if (dsCallBack != null) {
                                dsCallBack.heartTimingSetting(true);
                            }
                        } else if ("".equals(stringBuilder.toString().trim())) {
                            if (dsCallBack != null) {
                                dsCallBack.displaySetting(true);
                            }
                        } else if (stringBuilder.toString().trim().contains("")) {
                            parserDisplay(data);
                        }

                        // Runs for every reply, after and apart from the chain above, so requests
                        // for notification packets are answered even when a branch above also
                        // matched.
                        handleNotiResponse(context, stringBuilder.toString().trim());

                        // Second chain, independent of the first; a reply can trigger a branch in
                        // both.
                        if (!"".equals(stringBuilder.toString().trim())) {
                            if ("".equals(stringBuilder.toString().trim())) {
                                if (dsCallBack != null) {
                                    dsCallBack.bleBroadcastNameModify(true);
                                }
                            } else if ("".equals(stringBuilder.toString().trim())||"".equals(stringBuilder.toString().trim())||"".equals(stringBuilder.toString().trim())||"".equals(stringBuilder.toString().trim())) {

                            } else if ("".equals(stringBuilder.toString().trim())) {
                                // Anti-lost state is reported as 1 or 0 depending on which reply
                                // arrived; the accessibility replies below follow the same
                                // pattern.
                                if (dsCallBack != null) {
                                    dsCallBack.antiLost(0x01);
                                }
                            } else if ("".equals(stringBuilder.toString().trim())) {
                                if (dsCallBack != null) {
                                    dsCallBack.antiLost(0x00);
                                }
                            } else if ("".equals(stringBuilder.toString().trim())) {
                                if (dsCallBack != null) {
                                    dsCallBack.accessibleySetting(0x01);
                                }
                            } else if ("".equals(stringBuilder.toString().trim())) {
                                if (dsCallBack != null) {
                                    dsCallBack.accessibleySetting(0x00);
                                }

                            } else if ("".equals(stringBuilder.toString().trim())) {
                                // Handshake step: cancels the pending base settings frame from
                                // connectSuccess and syncs the clock one second later through
                                // commandHandler message 20.
                                deviceInfoHandler.removeMessages(2);
                                commandHandler.sendEmptyMessageDelayed(20, 1000);
                            } else if ("".equals(stringBuilder.toString().trim())) {
                                // Base settings confirmed: later device info replies skip the
                                // handshake, and one second later message 17 turns realtime data
                                // on and may start the first sync.
                                commandHandler.sendEmptyMessageDelayed(17, 1000);
                                hasSyncBaseTime = true;
                            } else if ("".equals(stringBuilder.toString().trim())) {
                                hasOpenRealTime = true;
                            } else if ("".equals(stringBuilder.toString().trim())) {
                                if (dsCallBack != null) {
                                    dsCallBack.alarmSetting(true);
                                }
                            } else if (stringBuilder.toString().trim().equals("")) {
                                // Alarm query reply; parserAlarmInfo needs exactly 20 bytes.
                                parserAlarmInfo(data);
                            } else if ("".equals(stringBuilder.toString().trim())) {
                                // Sends the stored caller name one second after this reply through
                                // commandHandler message 19.
                                commandHandler.sendEmptyMessageDelayed(19, 1000);
                            } else if ("".equals(stringBuilder.toString().trim())) {
                                phone = null;
                                name = null;
                            } else if ((stringBuilder.toString().trim()).startsWith("")) {
                                // Sync start reply: cancels the 15 s timeout from startSync. Bytes
                                // 4 to 7 hold the first day with data and bytes 8 to 11 the last;
                                // a reply shorter than 12 bytes leaves both zeroed and is treated
                                // as having no data.
                                if (syncHandler.hasMessages(1)) {
                                    syncHandler.removeMessages(1);
                                }
                                byte[] sTime = new byte[4];
                                byte[] eTime = new byte[4];
                                if (data.length >= 12) {
                                    System.arraycopy(data, 4, sTime, 0, sTime.length);
                                    System.arraycopy(data, 8, eTime, 0, eTime.length);
                                }
                                // A new run starts with an empty cache.
                                mCache = null;
                                // A zero year means no data: the run ends at once and the listener
                                // sees sync state DISCONNECTED.
                                if (sTime[0] == 0 && sTime[1] == 0) {
                                    syncState = BluetoothGatt.STATE_DISCONNECTED;
                                    mCache = null;
                                    if (callback != null) {
                                        callback.syncState(syncState);
                                    }
                                } else {
                                    // Year is big-endian over two bytes, for example 0x07 and 0xE0
                                    // give 7 * 256 + 224 = 2016; month is 1-based and day is taken
                                    // as is.
                                    startYear = ((sTime[0] * 256) + ((sTime[1]) & 0xff));
                                    startMonth = sTime[2];
                                    startDay = sTime[3];

                                    Calendar start = Calendar.getInstance();
                                    // Age of the start date in seconds; set keeps the current time
                                    // of day, so a start three days back gives about 3 * 86400 =
                                    // 259200.
                                    long nowTime = start.getTimeInMillis() / 1000;
                                    start.set(startYear, startMonth - 1, startDay);
                                    long secondsSinceStart = (nowTime - start.getTimeInMillis() / 1000);
                                    // A start older than 16 days is pulled forward to 14 days ago,
                                    // before the stored date check below can replace it.
                                    if (secondsSinceStart > 3600 * 24 * 16) {
                                        start = Calendar.getInstance();
                                        start.add(Calendar.DATE, -14);
                                        startYear = start.get(Calendar.YEAR);
                                        startMonth = start.get(Calendar.MONTH) + 1;
                                        startDay = start.get(Calendar.DAY_OF_MONTH);
                                    }

                                    // A start that is not in the past becomes today.
                                    if (secondsSinceStart <= 0) {
                                        start = Calendar.getInstance();
                                        startYear = start.get(Calendar.YEAR);
                                        startMonth = start.get(Calendar.MONTH) + 1;
                                        startDay = start.get(Calendar.DAY_OF_MONTH);
                                    }
                                    // The fixed start date checked here is replaced by 15 days
                                    // ago.
                                    if (startYear == 2015 && startMonth == 1 && startDay == 1) {
                                        start = Calendar.getInstance();
                                        start.add(Calendar.DATE, -15);
                                        startYear = start.get(Calendar.YEAR);
                                        startMonth = start.get(Calendar.MONTH) + 1;
                                        startDay = start.get(Calendar.DAY_OF_MONTH);
                                    }

                                    byte endBit1 = eTime[0];
                                    byte endBit2 = eTime[1];
                                    byte endBit3 = eTime[2];
                                    byte endBit4 = eTime[3];
                                    Calendar calendar2 = Calendar.getInstance();
                                    calendar2.set(Calendar.HOUR_OF_DAY, 0);
                                    calendar2.set(Calendar.MINUTE, 0);
                                    calendar2.set(Calendar.SECOND, 0);
                                    calendar2.set(Calendar.MILLISECOND, 0);
                                    int ctYear = calendar2.get(Calendar.YEAR);
                                    int ctMonth = calendar2.get(Calendar.MONTH) + 1;
                                    int ctDay = calendar2.get(Calendar.DAY_OF_MONTH);
                                    long ctTime = calendar2.getTimeInMillis();
                                    // A stored last sync date overrides the device's start: a
                                    // stored date after today becomes today, otherwise the run
                                    // resumes from the stored date. Example: a date stored three
                                    // days ago with a device start ten days ago gives a run from
                                    // three days ago.
                                    String time = getString("cmd_last_sync_time" + currentMac, null);
                                    Calendar cal = Calendar.getInstance();
                                    cal.set(Calendar.HOUR_OF_DAY, 0);
                                    cal.set(Calendar.MINUTE, 0);
                                    cal.set(Calendar.SECOND, 0);
                                    cal.set(Calendar.MILLISECOND, 0);
                                    if (time != null) {
                                        String[] times = time.split("-");
                                        int year = Integer.parseInt(times[0]);
                                        int month = Integer.parseInt(times[1]);
                                        int day = Integer.parseInt(times[2]);
                                        cal.set(Calendar.YEAR, year);
                                        cal.set(Calendar.MONTH, month - 1);
                                        cal.set(Calendar.DAY_OF_MONTH, day);
                                        if (cal.after(calendar2)) {
                                            startYear = ctYear;
                                            startMonth = ctMonth;
                                            startDay = ctDay;
                                        } else {
                                            startYear = year;
                                            startMonth = month;
                                            startDay = day;
                                        }
                                    }
                                    calendar2.set(Calendar.YEAR, startYear);
                                    calendar2.set(Calendar.MONTH, startMonth - 1);
                                    calendar2.set(Calendar.DAY_OF_MONTH, startDay);
                                    long startTime = calendar2.getTimeInMillis();
                                    dayCount = 0;
                                    // dayCount is reset before the first request so the
                                    // day-closing replies walk forward from this start.
                                    sendSyncDay(startYear, startMonth, startDay);
                                }

                            } else if ((stringBuilder.toString().trim()).startsWith("")) {
                                // Device info reply: the pending query from onDescriptorWrite or
                                // the 6 s repeat is no longer needed.
                                if (deviceInfoHandler.hasMessages(1)) {
                                    deviceInfoHandler.removeMessages(1);
                                }
                                // Needs 18 bytes: model text from bytes 4 to 9 in the platform
                                // charset, hardware version 10, firmware high and low versions 11
                                // and 12 as unsigned values, four setting bytes 13 to 16 handed to
                                // paraserInfo, and battery level 17.
                                if (data.length >= 18) {
                                DeviceInfo deviceInfo = DeviceInfo.getInstance();
                                final byte[] modelBytes = new byte[6];
                                System.arraycopy(data, 4, modelBytes, 0, 6);
                                String model = new String(modelBytes);
                                deviceInfo.setDeviceModel(model);
                                //硬件版本号 10
                                deviceInfo.setHardwareVersion(data[10]);
                                //固件版本
                                deviceInfo.setFirmwareHighVersion(data[11] & 0xff);
                                deviceInfo.setFirmwareLowVersion(data[12] & 0xff);


                                deviceInfo.setPowerLevel(data[17] & 0xff);
                                byte[] deviceset = new byte[]{data[13], data[14], data[15], data[16]};
                                deviceInfo.paraserInfo(deviceset);
                                if (dsCallBack != null) {
                                    dsCallBack.currentDeviceInfo(deviceInfo);
                                    //回调电量
                                    dsCallBack.onBatteryChanged(deviceInfo.getPowerLevel());
                                }


                                // Once base settings are confirmed, later device info replies,
                                // such as those from readBattery, only update the stored info and
                                // the listener.
                                if (hasSyncBaseTime) {

                                } else {//握手
                                    // Handshake path by firmware high version and device type.
                                    // Below 89, types 0 and 34 connect and enable the extra
                                    // indication when below 88 or unprotected, and send the
                                    // privacy frame when protected; other or unknown types connect
                                    // directly. From 89, unprotected devices connect and protected
                                    // ones send the privacy frame. Example: firmware 90 with
                                    // protection set goes to sendPrivacy and waits for the
                                    // acceptance reply.
                                    if (deviceInfo.getFirmwareHighVersion() < 89) {
                                        if (baseDevice == null || (baseDevice.getDeviceType() != 0 && baseDevice.getDeviceType() != 34)) {
                                            connectSuccess(gatt);
                                        } else {
                                            if (deviceInfo.getFirmwareHighVersion() < 88) {
                                                connectSuccess(gatt);
                                                setHeartDescription();

                                            } else {
                                                //非加密版本
                                                if (deviceInfo.getStateProtected() == 0) {
                                                    connectSuccess(gatt);
                                                    setHeartDescription();
                                                } else {
                                                    //加密版本
                                                    sendPrivacy();

                                                }

                                            }
                                        }

                                    } else {
                                        if (deviceInfo.getStateProtected() == 0) {
                                            connectSuccess(gatt);
                                            if (baseDevice != null && (baseDevice.getDeviceType() == 0 || baseDevice.getDeviceType() == 34)) {
                                                setHeartDescription();
                                            }

                                        } else {
                                            //加密版本
                                            sendPrivacy();
                                        }
                                    }
                                }
                                }
                            } else if (stringBuilder.toString().trim().contains("02 06")) {

                            } else if ((stringBuilder.toString().trim()).startsWith("")) {
                                // Needs 16 bytes. Time zone and unit bytes keep only bit 0x40,
                                // negated and halved when bit 0x80 is set, so 0xC0 gives -32 and
                                // 0x40 gives 64; the 24-hour value spans bytes 8 and 9 and the
                                // display flags come one per byte from 10 to 15.
                                if (dsCallBack != null && data.length >= 16) {
                                    byte year = data[4];
                                    byte month = data[5];
                                    int timeZone = (data[6] & 0x80) == 0x80 ? -1 * (0x40 & data[6]) / 2 : 0x40 & data[6];
                                    int metricImpe = (data[7] & 0x80) == 0x80 ? -1 * (0x40 & data[7]) / 2 : 0x40 & data[7];
                                    int time24Hour = ParserData.byteArrayToInt(new byte[]{data[8], data[9]});
                                    int showLogo = ParserData.byteToInt(data[10]);
                                    int showCalendar = ParserData.byteToInt(data[11]);
                                    int showDistance = ParserData.byteToInt(data[12]);
                                    int showSportTimeMode = ParserData.byteToInt(data[13]);
                                    int showStepProgress = ParserData.byteToInt(data[14]);
                                    int showFacialAppearance = ParserData.byteToInt(data[15]);
                                    dsCallBack.deivceTimeZoneMetric24Hour(new int[]{year, month, timeZone, metricImpe, time24Hour, showLogo, showCalendar, showDistance, showSportTimeMode, showStepProgress, showFacialAppearance});
                                }

                            } else if ((stringBuilder.toString().trim()).startsWith("")) {

                            } else if ((stringBuilder.toString().trim()).startsWith("")) {

                            } else if ((stringBuilder.toString().trim()).startsWith("")) {
                                // Privacy frame accepted: stops the resend timer, enables the
                                // extra indication and completes the handshake.
                                cancelLidlTimer();
                                setHeartDescription();
                                connectSuccess(gatt);

                            } else if ((stringBuilder.toString().trim()).startsWith("")) {
                                // Resends the last recorded command 300 ms later through
                                // commandHandler message 16.
                                commandHandler.sendEmptyMessageDelayed(16, 300);
                            }
                        }

                        // Each packet with data from the send characteristic reaches the listener
                        // here, including those already handled above.
                        if (dsCallBack != null) {
                            dsCallBack.customeCmdResult(stringBuilder.toString().trim(), data);
                        }
                    }
                }
            }, 100);

        } else if (characteristic.getUuid().equals(RECEIVE_DATA_CHAR)) {
            // History packets are appended on the callback thread without posting, so packets
            // arriving during the 100 ms before a day-closing reply is parsed still join that
            // day's cache.
            Log.e(TAG, "");
            StringBuilder sb = new StringBuilder(data.length);
            // Created on the first packet after a reset.
            if (mCache == null) {
                mCache = Collections.synchronizedList(new ArrayList());
            }
            if (data != null) {
                for (byte byteChar : data) {
                    sb.append(String.format("", byteChar));
                }
                mCache.add(data);
                if (logBuilder == null) {
                    logBuilder = new StringBuilder();
                }
                logBuilder.append(DateUtil.dataToString(new Date(), "")+" RECEIVE_DATA = " + sb.toString()).append("\r\n");
            }
        } else if (characteristic.getUuid().equals(REALTIME_RECEIVE_DATA_CHAR)) {

            // Realtime packets are handled at once rather than posted; each HandlerCommand check
            // that returns true consumes the packet, and the find-phone case also writes a reply
            // command.
            StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("", byteChar));
            }

            if (HandlerCommand.handleTakePhoto(context, stringBuilder, dsCallBack)) {

                return;
            }

            if (HandlerCommand.handleFindPhone(context, stringBuilder, dsCallBack
            )) {
                sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, new byte[]{});
                return;
            }

            if (HandlerCommand.handleMusicController(context, stringBuilder
            )) {
                return;
            }

            Log.e("REALTIME_RECEIVE_DATA_", "" + stringBuilder.toString());

            // Live activity packets go to ParserData.processRealTimeData; other realtime packets
            // carry the battery level in the second-to-last byte, read as 0 to 255.
            if (stringBuilder.toString().trim().startsWith("")) {
                ParserData.processRealTimeData(context, gatt.getDevice().getAddress(), callback, data);
                if (dsCallBack != null) {
                    dsCallBack.customeCmdResult(stringBuilder.toString().trim(), data);
                }
            } else {
                if (data.length >= 2) {
                    DeviceInfo.getInstance().setPowerLevel(data[data.length - 2] & 0xff);
                }
                if (dsCallBack != null) {
                    dsCallBack.customeCmdResult(stringBuilder.toString().trim(), data);
                }
            }

        }
    }

    /**
     * Cancels any earlier timer first so one resend is pending at a time; the task runs on the
     * timer thread and calls sendPrivacy, which arms the next resend itself.
     */
    private void initLidlTimer() {
        cancelLidlTimer();
        lidlTimeOut = new Timer();
        lidlTimeOutTask = new TimerTask() {
            @Override
            public void run() {
                if (tempConnectedState == BluetoothGatt.STATE_CONNECTED) {
                    sendPrivacy();
                }
            }
        };
        lidlTimeOut.schedule(lidlTimeOutTask, 2500);
    }

    /**
     * Called when the acceptance reply arrives, on each connection state change, and when
     * sendPrivacy cannot build its frame.
     */
    private void cancelLidlTimer() {
        if (lidlTimeOutTask != null) {
            lidlTimeOutTask.cancel();
            lidlTimeOutTask = null;
        }
        if (lidlTimeOut != null) {
            lidlTimeOut.cancel();
            lidlTimeOut = null;
        }
    }

    /**
     * Battery level comes back in the device info reply, so this reuses sendDeviceInfo after the
     * handshake.
     */
    public void readBattery() {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            sendDeviceInfo();
        }
    }

    /**
     * Builds the 13-byte privacy frame: header 0xbe, version 1, command 5, sequence 0xfe, id 0xff,
     * key length and key version 0, then the phone's Bluetooth address as six bytes at 7 to 12,
     * and arms the 2.5 s resend.
     */
    public void sendPrivacy() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String btMac = adapter.getAddress();
        if (adapter == null) {
            cancelLidlTimer();
            return;
        }

        if (baseDevice == null) {
            cancelLidlTimer();
            return;
        }
        byte[] commandByte = new byte[13];
        commandByte[0] = (byte) 0xbe;
        //版本号
        commandByte[1] = (byte) 0x01;
        commandByte[2] = (byte) 0x05;
        //帧的序列号
        commandByte[3] = (byte) 0xfe;
        //命令id
        commandByte[4] = (byte) 0xff;
        //私钥长度
        commandByte[5] = (byte) 0x00;
        //私钥版本号
        commandByte[6] = (byte) 0x00;
        //上传私钥
        String btAddress = getBtAddressViaReflection();
        // When the adapter address cannot be read, the device's own address is used instead.
        if (btAddress == null)
            btAddress = baseDevice.getMac();

        // Each colon-separated pair is parsed as hex into one byte, so a six-part address fills
        // indices 7 to 12 exactly.
        String macParts[] = btAddress.split(":");
        //私钥内容
        for (int m = 0; m < macParts.length; m++) {
            commandByte[m + 7] = (byte) (Integer.parseInt(macParts[m], 16));
        }
        final StringBuilder stringBuilder = new StringBuilder();
        for (byte byteChar : commandByte) {
            stringBuilder.append(String.format("", byteChar));
        }
        Log.e("MainService", stringBuilder.toString());
        sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, commandByte);
        initLidlTimer();
    }

    //发送未读电话和信息条数
    public void sendUnreadPhoneCount(int phoneCount) {

        // Sent only to the device types listed below; other devices get nothing.
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (baseDevice != null) {
                int deviceType = baseDevice.getDeviceType();
                if (deviceType == 10 || deviceType == 28 || deviceType == 5
                        || deviceType == 29 || deviceType == 22) {
                    byte[] msg = new byte[]{};
                    sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, msg);
                }
            }

        }
    }

    /**
     * Checks the connection object as well as the handshake state before writing.
     */
    public void queryUserInfoFromDevice() {
        if (mBluetoothGatt != null && state == BluetoothGatt.STATE_CONNECTED) {
            byte[] msg = new byte[]{};
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, msg);
        }
    }

    public void sendUnreadSmsCount(int smsCount) {

        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (baseDevice != null) {
                int deviceType = baseDevice.getDeviceType();
                if (deviceType == 10 || deviceType == 28 || deviceType == 5
                        || deviceType == 29 || deviceType == 22) {
                    byte[] msg = new byte[]{};
                    sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, msg);
                }
            }

        }
    }

    public void getTimeMetric24HourToPhone() {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            byte[] msg = new byte[]{};
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, msg);
        }
    }

    public void getUserInfoFromeDevice() {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            byte[] msg = new byte[]{};
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, msg);
        }
    }

    /**
     * Caller frames are written unchanged once the handshake is done; replies come back through
     * customeCmdResult.
     */
    @Override
    public void sendCustomeCmd(byte[] data) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }

    /**
     * Sleep, display, alarm and sedentary queries go out only when the firmware high version is 89
     * or more; their replies are decoded by the matching parser and broadcast locally.
     */
    public void querySleepInfo() {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (DeviceInfo.getInstance().getFirmwareHighVersion() >= 89) {
                byte[] msg = new byte[]{};
                sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, msg);
            }
        }
    }

    /**
     * Needs exactly 17 bytes: bit 0 of byte 4 is the auto sleep flag, and bytes 5 to 16 become
     * twelve unsigned values read as hour-minute pairs for sleep start, sleep reminder, sleep end,
     * nap start, nap end and nap reminder; a pair of 0xfe marks a part as off.
     */
    private void parserSleepInfo(byte[] data) {
        if (data == null || data.length != 17) {
            return;
        }
        SleepEntry sleepEntry = new SleepEntry();
        boolean isAutoSleep = (data[4] & 1) == 1;
        final int[] result = new int[data.length - 5];
        for (int dataCount = 5; dataCount < data.length; dataCount++) {
            result[dataCount - 5] = data[dataCount] & 0xff;
        }
        boolean isSleepRemind = true;
        boolean isNapRemind = true;
        boolean isSleep = true;
        boolean isNap = true;
        if (result[2] == result[3] && result[2] == 0xfe) {
            isSleepRemind = false;
        } else {
            isSleepRemind = true;
        }

        if (result[10] == result[11] && result[10] == 0xfe) {
            isNapRemind = false;
        } else {
            isNapRemind = true;
        }
        int sleepStartHour = 0; //入睡开始
        int sleepStartMin = 0;
        int sleepEndHour = 0;//入睡结束
        int sleepEndMin = 0;
        int sleepRemindTime = 0;

        // Sleep counts as off when both the start and end pairs are 0xfe.
        if (result[0] == result[1] && result[0] == 0xfe
                && result[4] == result[5] && result[5] == 0xfe) {
            isSleep = false;
        } else {
            sleepStartHour = result[0];
            sleepStartMin = result[1];
            sleepEndHour = result[4];
            sleepEndMin = result[5];
            int remindStartHour = result[2];
            int remindStartMin = result[3];
            // Reminder lead in minutes is sleep start minus reminder time, with the reminder moved
            // to the previous day when its hour is later than the start hour. Example: start 0:15
            // with reminder 23:45 gives 30, and start 22:30 with reminder 22:00 also gives 30.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR, sleepStartHour);
            calendar.set(Calendar.MINUTE, sleepStartMin);
            long sleepStartTime = calendar.getTimeInMillis();
            Calendar calendar2 = Calendar.getInstance();
            if (remindStartHour > sleepStartHour) {
                calendar2.add(Calendar.DAY_OF_MONTH, -1);
            }
            calendar2.set(Calendar.HOUR, remindStartHour);
            calendar2.set(Calendar.MINUTE, remindStartMin);
            long sleepRemindStartTime = calendar2.getTimeInMillis();
            sleepRemindTime = (int) ((sleepStartTime - sleepRemindStartTime) / 1000 / 60);
        }
        int napStartHour = 0;
        int napStartMin = 0;
        int napEndHour = 0;
        int napEndMin = 0;
        int napRemindTime = 0;
        // Nap counts as off when its start and end values are all 0xfe; its reminder lead is
        // computed the same way as for sleep.
        if (result[6] == result[7] && result[8] == result[9] && result[6] == result[8] && result[6] == 0xfe) {
            isNap = false;
        } else {
            napStartHour = result[6];
            napStartMin = result[7];
            napEndHour = result[8];
            napEndMin = result[9];
            int remindStartHour = result[10];
            int remindStartMin = result[11];
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR, napStartHour);
            calendar.set(Calendar.MINUTE, napStartMin);
            long napStartTime = calendar.getTimeInMillis();
            Calendar calendar2 = Calendar.getInstance();

            if (remindStartHour > napStartHour) {
                calendar2.add(Calendar.DAY_OF_MONTH, -1);
            }
            calendar2.set(Calendar.HOUR, remindStartHour);
            calendar2.set(Calendar.MINUTE, remindStartMin);
            long napRemindStartTime = calendar2.getTimeInMillis();
            napRemindTime = (int) ((napStartTime - napRemindStartTime) / 1000 / 60);

        }
        sleepEntry.setAutoSleep(isAutoSleep);
        sleepEntry.setSleep(isSleep);
        sleepEntry.setNap(isNap);
        sleepEntry.setSleepRemind(isSleepRemind);
        sleepEntry.setNapRemind(isNapRemind);
        sleepEntry.setSleepStartHour(sleepStartHour);
        sleepEntry.setSleepStartMin(sleepStartMin);
        sleepEntry.setSleepEndHour(sleepEndHour);
        sleepEntry.setSleepEndMin(sleepEndMin);
        sleepEntry.setSleepRemindTime(sleepRemindTime);
        sleepEntry.setNapStartHour(napStartHour);
        sleepEntry.setNaoStartMin(napStartMin);
        sleepEntry.setNapEndHour(napEndHour);
        sleepEntry.setNapEndMin(napEndMin);
        sleepEntry.setNapRemindTime(napRemindTime);
        // Query results are delivered by local broadcast rather than through the listener; the
        // display, alarm and sedentary parsers do the same.
        Intent intent = new Intent("com.minozo.isportlibrary.Constants.ACTION_QUERY_SLEEP");
        intent.putExtra("com.minozo.isportlibrary.Constants.EXTRA_QUERY_SLEEP", sleepEntry);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void queryDisplayAndDoNotDisturb() {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (DeviceInfo.getInstance().getFirmwareHighVersion() >= 89) {
                byte[] msg = new byte[]{};
                sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, msg);
            }
        }
    }

    /**
     * Needs exactly 20 bytes; bytes 4 to 19 are item codes, each turning one flag on, and codes
     * without a mapping, such as the 0xFF padding written by setDisplayInterface, are ignored.
     * Codes 13 and 29 set the same flag.
     */
    private void parserDisplay(byte[] data) {
        if (data == null || data.length != 20) {
            return;
        }
        List<Integer> showList = new ArrayList<Integer>();
        for (int dataCount = 4; dataCount < data.length; dataCount++) {
            showList.add(data[dataCount] & 0xff);
        }
        DisplaySet displaySet = new DisplaySet();
        for (int i = 0; i < showList.size(); i++) {
            int type = showList.get(i);
            if (type == 0) {
                displaySet.setShowLogo(true);
            } else if (type == 3) {
                displaySet.setShowCala(true);
            } else if (type == 4) {
                displaySet.setShowDist(true);
            } else if (type == 5) {
                displaySet.setShowSportTime(true);
            } else if (type == 6) {
                displaySet.setShowProgress(true);
            } else if (type == 7) {
                displaySet.setShowEmotion(true);
            } else if (type == 8) {
                displaySet.setShowAlarm(true);
            } else if (type == 10) {
                displaySet.setShowSmsMissedCall(true);
            } else if (type == 11) {
                displaySet.setShowIncomingReminder(true);
            } else if (type == 13 || type == 29) {
                displaySet.setShowMsgContentPush(true);
            } else if (type == 15) {
                displaySet.setShowCountDown(true);
            }
        }
        Intent intent = new Intent("com.minozo.isportlibrary.Constants.ACTION_QUERY_DISPLAY");
        intent.putExtra("com.minozo.isportlibrary.Constants.EXTRA_QUERY_DISPLAY", displaySet);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);

    }

    public void queryAlarmInfo() {
        if (state == BluetoothGatt.STATE_CONNECTED && DeviceInfo.getInstance().getFirmwareHighVersion() >= 89) {
            byte[] msg = new byte[]{};
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, msg);
        }
    }

    /**
     * Needs exactly 20 bytes; byte 4 is the on/off bitmask for the five alarms. Example: the third
     * alarm reads bytes 11 to 13 and is on when bit 2 of byte 4 is set.
     */
    private void parserAlarmInfo(byte[] data) {
        if (data == null || data.length != 20) {
            return;
        }
        byte statusAlarm = data[4];
        ArrayList<AlarmEntry> alarmData = new ArrayList<>();
        AlarmEntry alarmEntry;
        for (int i = 0; i < 5; i++) {
            // each alarm takes three bytes (hour, minute, repeat) starting at byte 5
            int hour = data[5 + i * 3] & 0xff;
            int min = data[6 + i * 3] & 0xff;
            byte repeat = data[7 + i * 3];
            boolean isOn = ((statusAlarm >> i) & 1) == 1;
            alarmEntry = new AlarmEntry(hour, min, repeat, isOn);
            alarmData.add(alarmEntry);
        }
        Intent intent = new Intent("com.minozo.isportlibrary.Constants.ACTION_QUERY_ALARM");
        intent.putParcelableArrayListExtra("com.minozo.isportlibrary.Constants.EXTRA_QUERY_ALARM", alarmData);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void querySedentaryInfo() {
        if (state == BluetoothGatt.STATE_CONNECTED && DeviceInfo.getInstance().getFirmwareHighVersion() >= 89) {
            byte[] msg = new byte[]{};
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, msg);
        }
    }

    /**
     * Needs exactly 19 bytes: three windows of start hour, start minute, end hour and end minute
     * at bytes 5, 9 and 13, each built with a first argument that is true when all four values are
     * zero.
     */
    private void parserSedentaryInfo(byte[] data) {
        if (data == null || data.length != 19) {
            return;
        }
        //开始小时
        int lunchStartHour = data[5] & 0xff;
        //开始分钟
        int lunchStartMin = data[6] & 0xff;
        //结束小时
        int lunchEndHour = data[7] & 0xff;
        //结束分钟
        int lunchEndMin = data[8] & 0xff;
        SedentaryRemind sRemindLunch = new SedentaryRemind(lunchStartHour == 0 && lunchStartMin == 0 && lunchEndHour == 0 && lunchEndMin == 0, lunchStartHour, lunchStartMin, lunchEndHour, lunchEndMin);

        //开始小时
        int morningStartHour = data[9] & 0xff;
        //开始分钟
        int morningStartMin = data[10] & 0xff;
        //结束小时
        int morningEndHour = data[11] & 0xff;
        //结束分钟
        int morningEndMin = data[12] & 0xff;
        SedentaryRemind sRemindMorning = new SedentaryRemind(morningStartHour == 0 && morningStartMin == 0 && morningEndHour == 0 && morningEndMin == 0, morningStartHour, morningStartMin, morningEndHour, morningEndMin);

        //开始小时
        int afterStartHour = data[13] & 0xff;
        //开始分钟
        int afterStartMin = data[14] & 0xff;
        //结束小时
        int afterEndHour = data[15] & 0xff;
        //结束分钟
        int afterEndMin = data[16] & 0xff;
        SedentaryRemind sRemindAfter = new SedentaryRemind(afterStartHour == 0 && afterStartMin == 0 && afterEndHour == 0 && afterEndMin == 0, afterStartHour, afterStartMin, afterEndHour, afterEndMin);

        // Minutes from an hour byte and a minute byte, for example 1 and 30 give 90; kept in the
        // static field that setSedintaryRemind writes back.
        int noExerceseTime = (data[17] & 0xff) * 60 + (data[18] & 0xff);
        ArrayList<SedentaryRemind> sedentaryRemindList = new ArrayList<>();
        sedentaryRemindList.add(sRemindLunch);
        sedentaryRemindList.add(sRemindMorning);
        sedentaryRemindList.add(sRemindAfter);
        SedentaryRemind.noExerceseTime = noExerceseTime;

        Intent intent = new Intent("com.minozo.isportlibrary.Constants.ACTION_QUERY_SEDENTARY");
        intent.putParcelableArrayListExtra("com.minozo.isportlibrary.Constants.EXTRA_QUERY_SEDENTARY", sedentaryRemindList);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tests the raw link state, so it is accepted before the handshake; commandHandler message 17
     * calls it until the device acknowledges.
     */
    public void setRealTime() {
        if (tempConnectedState == BluetoothGatt.STATE_CONNECTED) {
            byte[] data = new byte[]{};
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }


    /**
     * Device types 0 and 32 take the left-hand flag as is and other types invert it; the position
     * byte is 0 when the result is true. Example: a type 5 device set for the left hand sends 1.
     */
    public void setWristMode(WristMode wristMode) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (wristMode != null && baseDevice != null) {
                int deviceType = baseDevice.getDeviceType();
                boolean b = false;
                if (deviceType == 0 || deviceType == 32) {
                    b = wristMode.isLeftHand();
                } else {
                    b = !wristMode.isLeftHand();
                }
                int wristPosition = (b) ? 0 : 1;
                byte[] data = new byte[]{(byte) 0xbe, 1, 11, (byte) 0xfe, (byte) wristPosition};
                sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
            }

        }
    }

    /**
     * 17-byte frame: byte 4 enables timed heart measurement and bytes 5 to 16 hold three windows
     * of start hour, start minute, end hour and end minute; a window that is off, or every window
     * when the feature is off, is filled with 0xff.
     */
    public void setHeartTimingTest(HeartTiming heartTiming) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            final byte[] data = new byte[17];
            data[0] = (byte) 0xbe;
            //版本号
            data[1] = (byte) 0x01;
            data[2] = (byte) 21;
            //序列号
            data[3] = (byte) 0xfe;
            boolean isEnableHeart = heartTiming.isEnable();

            if (isEnableHeart == false) {
                data[4] = (byte) (0x00);
                for (int dataCount = 5; dataCount < data.length; dataCount++) {
                    data[dataCount] = (byte) 0xff;
                }
            } else if (isEnableHeart == true) {
                data[4] = (byte) (0x01);
                //开始小时
                data[5] = heartTiming.isFirstEnable() ? (byte) heartTiming.getFirStartHour() : (byte) 0xff;
                //开始分钟
                data[6] = heartTiming.isFirstEnable() ? (byte) heartTiming.getFirstStartMin() : (byte) 0xff;
                //结束小时
                data[7] = heartTiming.isFirstEnable() ? (byte) heartTiming.getFirstEndHour() : (byte) 0xff;
                //结束分钟
                data[8] = heartTiming.isFirstEnable() ? (byte) heartTiming.getFirstEndMin() : (byte) 0xff;

                //开始小时
                data[9] = heartTiming.isSecondEnable() ? (byte) heartTiming.getSecStartHour() : (byte) 0xff;
                //开始分钟
                data[10] = heartTiming.isSecondEnable() ? (byte) heartTiming.getSecStartMin() : (byte) 0xff;
                //结束小时
                data[11] = heartTiming.isSecondEnable() ? (byte) heartTiming.getSecEndHour() : (byte) 0xff;
                //结束分钟
                data[12] = heartTiming.isSecondEnable() ? (byte) heartTiming.getSecEndMin() : (byte) 0xff;

                //开始小时
                data[13] = heartTiming.isThirdEnable() ? (byte) heartTiming.getThirdStartHour() : (byte) 0xff;
                //开始分钟
                data[14] = heartTiming.isThirdEnable() ? (byte) heartTiming.getThirdStartMin() : (byte) 0xff;
                //结束小时
                data[15] = heartTiming.isThirdEnable() ? (byte) heartTiming.getThirdEndHour() : (byte) 0xff;
                //结束分钟
                data[16] = heartTiming.isThirdEnable() ? (byte) heartTiming.getThirdEndMin() : (byte) 0xff;
            }

            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }

    /**
     * 20-byte frame of up to five alarms; extra entries are ignored, and an empty or null list
     * sends nothing.
     */
    public void setAlarm(List<AlarmEntry> alarmEntries) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (alarmEntries != null && alarmEntries.size() > 0) {
                byte[] data = new byte[20];
                //帧头
                data[0] = (byte) 0xbe;
                //版本号
                data[1] = (byte) 0x01;
                data[2] = (byte) 9;
                //序列号
                data[3] = (byte) 0xfe;
                int bytePlaceCount = 5;
                //状态
                int status = 0;
                int count = alarmEntries.size() > 5 ? 5 : alarmEntries.size();
                for (int dataCount = 0; dataCount < count; dataCount++) {
                    AlarmEntry entry = alarmEntries.get(dataCount);
                    data[bytePlaceCount] = (byte) entry.getStartHour();
                    bytePlaceCount++;
                    data[bytePlaceCount] = (byte) entry.getStartMin();
                    bytePlaceCount++;
                    // A repeat byte with any bit set has its top bit cleared, for example 0x81
                    // becomes 0x01; zero is sent unchanged.
                    int tempRepeat = entry.getRepeat() & 0xff;
                    data[bytePlaceCount] = (byte) (tempRepeat > 0 ? (tempRepeat & 0x7f) : entry.getRepeat());
                    bytePlaceCount++;
                    // Bit i of the status byte marks entry i as on, so alarms 0 and 2 on give
                    // 0b101 = 5.
                    if (entry.isOn()) {
                        status += 1 << dataCount;
                    }
                }
                data[4] = (byte) status;
                // Unused slots are padded with hour 0xFF, minute 0xFF and repeat 0.
                if (alarmEntries.size() < 5) {

                    for (int dataCount = alarmEntries.size(); dataCount < 5; dataCount++) {
                        data[bytePlaceCount] = (byte) 0xFF;
                        bytePlaceCount++;
                        data[bytePlaceCount] = (byte) 0xFF;
                        bytePlaceCount++;
                        data[bytePlaceCount] = (byte) 0x00;
                        bytePlaceCount++;
                    }
                }
                sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
            }

        }
    }

    /**
     * 20-byte frame: byte 4 on/off, byte 5 alarm index, then up to 14 bytes of UTF-8 label from
     * byte 6 and 0xFF after the label. Example: a 4-byte label fills bytes 6 to 9 and bytes 10 to
     * 19 become 0xFF; a null label is sent as all padding.
     */
    public void setAlarmDescription(String content, int index, boolean onOrOff) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (content == null) {
                content = "";
            }
            byte[] data = new byte[20];
            //帧头
            data[0] = (byte) 0xbe;
            //版本号
            data[1] = (byte) 0x01;
            data[2] = (byte) 22;
            //序列号
            data[3] = (byte) 0xfe;
            data[4] = onOrOff ? (byte) 0x01 : (byte) 0x00;
            data[5] = (byte) (index);
            byte[] tempByte;
            try {
                tempByte = content.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                tempByte = content.getBytes();
                e.printStackTrace();
            }
            int length = tempByte.length;
            System.arraycopy(tempByte, 0, data, 6, length > 14 ? 14 : length);
            if (tempByte.length < 14) {
                for (int size = 19; size > length + 5; size--) {
                    data[size] = (byte) 0xFF;
                }
            }
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }

    /**
     * 19-byte frame of up to three windows; byte 4 is 1 when at least one window is on, and
     * windows that are off are sent as four zeros.
     */
    public void setSedintaryRemind(List<SedentaryRemind> sedentaryRemindList) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (sedentaryRemindList != null && sedentaryRemindList.size() > 0) {
                byte[] data = new byte[19];
                //帧头
                data[0] = (byte) (0xbe);
                //版本号
                data[1] = (byte) (0x01);
                data[2] = (byte) (12);
                //序列号
                data[3] = (byte) (0xfe);
                int showMode = 0, lastOnIndex = 0;
                List<byte[]> showList = new ArrayList<>();
                for (int dataCount = 0; dataCount < (sedentaryRemindList.size() > 3 ? 3 : sedentaryRemindList.size()); dataCount++) {
                    if (sedentaryRemindList.get(dataCount).isOn()) {
                        lastOnIndex = dataCount;
                        showMode = 1;
                        SedentaryRemind sedentaryRemind = sedentaryRemindList.get(dataCount);
                        byte[] showBytes = {(byte) sedentaryRemind.getBeginHour(), (byte) sedentaryRemind.getBeginMin(), (byte) sedentaryRemind.getEndHour(), (byte) sedentaryRemind.getEndMin()};
                        showList.add(showBytes);
                    } else {
                        byte[] showBytes = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                        showList.add(showBytes);
                    }
                }
                data[4] = (byte) showMode;
                // With every window off, bytes 5 to 18 stay zero, the idle time bytes included.
                if (showMode == 0) {
                    for (int dataCount = 5; dataCount < 19; dataCount++) {
                        data[dataCount] = (byte) (0x00);
                    }
                } else {
                    // Slots fill from byte 5 with the last window that is on, then the one chosen
                    // below, then the remaining one. Example with three windows: last on 2 gives
                    // 2, 0, 1; last on 1 gives 1, 0, 2; last on 0 gives 0, 2, 1.
                    int bytePlaceCount = 5;
                    if (lastOnIndex != -1) {

                        System.arraycopy(showList.get(lastOnIndex), 0, data, bytePlaceCount, 4);

                        if (showList.size() > 1) {
                            // The mirror of lastOnIndex, or the first entry when lastOnIndex is the middle one.
                            int other = showList.size() - 1 - lastOnIndex != lastOnIndex ? showList.size() - 1 - lastOnIndex : 0;
                            System.arraycopy(showList.get(other), 0, data, bytePlaceCount + 4, 4);

                            for (int dataCount = 0; dataCount < showList.size(); dataCount++) {
                                if (dataCount != lastOnIndex && dataCount != other) {
                                    System.arraycopy(showList.get(dataCount), 0, data, bytePlaceCount + 8, 4);
                                }
                            }
                        }
                    }
                    // Idle time from the shared static field, split into hours and minutes, so 90
                    // becomes 1 and 30.
                    data[17] = (byte) (SedentaryRemind.noExerceseTime / 60);
                    data[18] = (byte) (SedentaryRemind.noExerceseTime % 60);
                }
                sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
            }

        }
    }

    /**
     * Writes a command to a characteristic of the main service.
     *
     * @param characteristicUuid the characteristic to write to
     * @param tService       not used, the main service is looked up on the connection
     * @param gatt           the connection to write on
     * @param value          the command bytes
     */
    public synchronized boolean sendCommand(UUID characteristicUuid, BluetoothGattService tService, BluetoothGatt gatt, byte[] value) {
        boolean status = false;
        if (gatt == null) return false;
        if (value == null) return false;
        StringBuilder stringBuilder = new StringBuilder();
        for (byte byteChar : value) {
            stringBuilder.append(String.format("", byteChar));
        }
        String command = stringBuilder.toString();
        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }
        logBuilder.append(DateUtil.dataToString(new Date(), "")+" sendCommand " + command).append("\r\n");
        Log.e("controller", "sendCommand = " + stringBuilder.toString());
        tService = gatt.getService(MAIN_SERVICE);
        if (tService != null) {
            BluetoothGattCharacteristic characteristic = tService.getCharacteristic(characteristicUuid);
            if (gatt != null && characteristic != null) {
                // Write with response, so onCharacteristicWrite reports success or failure for
                // each frame.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(value);
                // Clears the platform's private busy flag before writing, so this write is not
                // refused while an earlier operation is still marked pending.
                setDeviceBusy(gatt);
                status = gatt.writeCharacteristic(characteristic);
                if (status) {
                    // Frames whose text contains either marker are not kept for resending.
                    if (!command.contains("") && !command.contains(""))
                        mLastCommand = value;
                    else
                        mLastCommand = null;

                    // A successful write cancels the pending deviceInfoHandler message 1.
                    if (deviceInfoHandler.hasMessages(1)) {
                        deviceInfoHandler.removeMessages(1);
                    }
                }
            }
            Log.e(TAG, "sendCommand writeState = " + status);
            return status;
        }
        return false;
    }

    /**
     * True when the characteristic accepts either write type and belongs to a service.
     */
    public boolean checkCharecti(BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
        } else {
            return false;
        }
        if (characteristic.getService() != null) {
            return true;
        }
        return false;
    }

    /**
     * 20-byte notification content frame, sent only to the device types listed below: 0xbe, 0x06,
     * notification type, 0xfe, packet index, then 15 content bytes. Shorter content is padded with
     * 0xff and null content becomes all 0xff; content over 15 bytes is not copied and gets no
     * padding, so those bytes stay zero.
     */
    public void sendNotiCmd(byte[] contentByte, int index, int type) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (baseDevice != null) {
                int deviceType = baseDevice.getDeviceType();
                if (deviceType == 11 || deviceType == 6 || deviceType == 0
                        || deviceType == 33 || deviceType == 16
                        || deviceType == 23 || deviceType == 30 || deviceType == 34 || deviceType == 32) {
                    if (mBluetoothGatt == null || mBluetoothGatt.getDevice() == null)
                        return;
                    byte[] data = new byte[20];
                    data[0] = (byte) 0xbe;
                    data[1] = (byte) 0x06;
                    data[2] = (byte) type;
                    data[3] = (byte) 0xfe;
                    data[4] = (byte) index;
                    if (contentByte != null && contentByte.length <= 15) {
                        System.arraycopy(contentByte, 0, data, 5, contentByte.length);
                    }
                    int length = contentByte == null ? 0 : contentByte.length;
                    if (length < 15 && length >= 0) {
                        for (int dataCount = length; dataCount < 15; dataCount++) {
                            data[dataCount + 5] = (byte) 0xff;
                        }
                    }
                    sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
                }

            }

        }
    }

    /**
     * Serves follow-up packets of a notification: a five-token request with 06 as second token, a
     * type from 18 to 43 and a packet index asks for the next 15-byte slice of that type's
     * content, the SMS text for type 18 and NotificationService.notiContents[type - 19] otherwise.
     */
    public void handleNotiResponse(Context context, String cmd) {
        String[] values = cmd.trim().split(" ");
        NotificationEntry notificationEntry = NotificationEntry.getInstance(context);
        if (values.length == 5) {
            if (values[0].equals("") && values[1].equals("06") && values[4].equals("")) {
                int notiType = Integer.parseInt(values[2], 16);
                if (notiType >= 18 && notiType <= 43) {
                    int packetIndex = Integer.parseInt(values[3], 16);
                    // Packet 1 without detail shown is answered with an all-0xff packet 2.
                    if (packetIndex == 1 && notificationEntry.isShowDetail() == false) {
                        sendNotiCmd(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}, packetIndex + 1, notiType);
                    } else if (packetIndex == 1 && notificationEntry.isShowDetail()) {
                        // Packet 1 with detail shown is answered with bytes 15 to 29 of the
                        // content as packet 2.
                        byte[] data = new byte[15];
                        if (notiType != 18) {
                            System.arraycopy(NotificationService.notiContents[notiType - 19], 15, data, 0, data.length);
                        } else {
                            System.arraycopy(SMSBroadcastReceiver.smsContent, 15, data, 0, data.length);
                        }
                        sendNotiCmd(data, packetIndex + 1, notiType);
                    } else if (packetIndex > 1) {
                        byte[] tempData;
                        if (notiType == 18) {
                            tempData = SMSBroadcastReceiver.smsContent;
                        } else {
                            tempData = NotificationService.notiContents[notiType - 19];
                        }
                        // Later packets send the slice at packetIndex * 15 while it stays inside
                        // 60 bytes and does not start with 0xff. Example: request 2 sends bytes 30
                        // to 44 as packet 3, request 3 sends bytes 45 to 59, and request 4 stops
                        // because 5 * 15 = 75 exceeds 60.
                        if ((packetIndex + 1) * 15 <= 60 && tempData[packetIndex * 15] != (byte) 0xff) {
                            byte[] data = new byte[15];
                            System.arraycopy(tempData, packetIndex * 15, data, 0, data.length);
                            sendNotiCmd(data, packetIndex + 1, notiType);
                        }
                    }
                }
            }
        }
    }

    public void syncTime() {
        sendCurrentTime();
    }

    public void syncUserInfo() {
        sendUserInfo();
    }

    public void setAutoSleep(AutoSleep autoSleep) {
        if (state == BluetoothGatt.STATE_CONNECTED) {

            byte[] data;
            if (!autoSleep.isAutoSleep()) {
                data = new byte[]{};
            } else {
                boolean isSleepOpen = autoSleep.isSleep();
                boolean isSleepRemindOpen = autoSleep.isSleepRemind();
                boolean isNapOpen = autoSleep.isNap();
                boolean isNapRemindOpen = autoSleep.isNapRemind();
                if (baseDevice != null && (baseDevice.getDeviceType() != 0 || baseDevice.getDeviceType() == 34)) {
                    isNapRemindOpen = false;
                }

                int sleepStartHour = autoSleep.getSleepStartHour();
                int sleepStartMin = autoSleep.getSleepStartMin();
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, sleepStartHour);
                calendar.set(Calendar.MINUTE, sleepStartMin);
                calendar.add(Calendar.MINUTE, autoSleep.getSleepRemindTime() * -1);

                int sleepRemindStartHour = calendar.get(Calendar.HOUR_OF_DAY);
                int sleepRemindStartMin = calendar.get(Calendar.MINUTE);

                int napStartHour = autoSleep.getNapStartHour();
                int napStartMin = autoSleep.getNapStartMin();
                Calendar calendar2 = Calendar.getInstance();
                calendar2.set(Calendar.HOUR_OF_DAY, napStartHour);
                calendar2.set(Calendar.MINUTE, napStartMin);
                calendar2.add(Calendar.MINUTE, autoSleep.getNapRemindTime() * -1);

                int remindNapStartHour = calendar2.get(Calendar.HOUR_OF_DAY);
                int remindNapStartMin = calendar2.get(Calendar.MINUTE);

                data = new byte[]{};
            }
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }

    /**
     * 20-byte frame: codes of the enabled items are appended from byte 4 in a fixed order, the
     * same codes parserDisplay reads, and the remaining bytes up to 19 become 0xFF. Example: only
     * logo and distance on give 0x00, 0x04 and then fourteen 0xFF bytes.
     */
    public void setDisplayInterface(DisplaySet set) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (set != null) {
                byte[] data = new byte[20];
                //帧头
                data[0] = (byte) 0xbe;
                //版本号
                data[1] = (byte) 1;
                data[2] = (byte) 8;
                //序列号
                data[3] = (byte) 0xfe;
                int bytePlaceCount = 4;
                if (set.isShowLogo()) {
                    data[bytePlaceCount++] = 0x00;
                }
                if (set.isShowCala()) {
                    data[bytePlaceCount++] = 0x03;
                }
                if (set.isShowDist()) {
                    data[bytePlaceCount++] = 0x04;
                }
                if (set.isShowSportTime()) {
                    data[bytePlaceCount++] = 0x05;
                }
                if (set.isShowProgress()) {
                    data[bytePlaceCount++] = 0x06;
                }
                if (set.isShowEmotion()) {
                    data[bytePlaceCount++] = 0x07;
                }
                if (set.isShowAlarm()) {
                    data[bytePlaceCount++] = 0x08;
                }

                if (set.isShowSmsMissedCall()) {
                    data[bytePlaceCount++] = 0x0a;
                }
                if (set.isShowIncomingReminder()) {
                    data[bytePlaceCount++] = 0x0b;
                }
                if (set.isShowMsgContent()) {
                    data[bytePlaceCount++] = 0x1D;
                }

                if (set.isShowCountDown()) {
                    data[bytePlaceCount++] = 0x0f;
                }
                for (; bytePlaceCount < 20; bytePlaceCount++) {
                    data[bytePlaceCount] = (byte) 0xFF;
                }
                sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
            }

        }
    }

    /**
     * Calls hidden BluetoothAdapter methods by reflection to make the phone discoverable for the
     * given time; where they are missing or refused, the exception is only printed.
     */
    public void setDiscoverableTimeout(int timeout) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        try {
            Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
            setDiscoverableTimeout.setAccessible(true);
            Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
            setScanMode.setAccessible(true);
            setDiscoverableTimeout.invoke(adapter, timeout);
            setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses setDiscoverableTimeout with timeout 1 and connectable-only scan mode.
     */
    public void closeDiscoverableTimeout() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        try {
            Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
            setDiscoverableTimeout.setAccessible(true);
            Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
            setScanMode.setAccessible(true);
            setDiscoverableTimeout.invoke(adapter, 1);
            setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by Android for each link change. It first resets the per-connection flags, the stored
     * caller, the pending notification content, the privacy timer and the pending device info
     * query, and sets state to DISCONNECTED, so the handshake has to run again before commands
     * gated on state are sent.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        Log.e("CmdController", "onConnectionStateChange");
        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }

        BluetoothGatt connectedGatt = null;
        name = null;
        phone = null;
        isFirstTimeSync = true;
        mBluetoothGatt = gatt;
        tempConnectedState = newState;
        syncState = BluetoothGatt.STATE_DISCONNECTED;
        hasSyncBaseTime = false;
        isFF02Success = false;
        isFF01Success = false;
        hasOpenRealTime = false;
        state = BluetoothGatt.STATE_DISCONNECTED;
        listNotiContent.clear();
        cancelLidlTimer();
        final BluetoothDevice device = gatt.getDevice();
        deviceInfoHandler.removeMessages(1);

        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bleDevice = gatt.getDevice();


            if (tempConnectedState == BluetoothGatt.STATE_CONNECTED) {
                logBuilder.append(DateUtil.dataToString(new Date(), "")+" connectstatechange connected" + "\r\n");
                // Discovery starts from a new thread and continues in onServicesDiscovered.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.discoverServices();
                        }
                    }
                }).start();
                // A connected link is passed to the base class; other outcomes pass null.
                connectedGatt = gatt;
            } else {
                logBuilder.append(DateUtil.dataToString(new Date(), "")+" connectstatechange disconnected" + "\r\n");
                // Disconnect path: clears cached services, closes both the callback's and the
                // stored connection, resets the sync cursor and device info, and reports the new
                // state.
                state = newState;
                if (gatt != null) {
                    // refresh clears the platform's service cache so a later connection discovers
                    // services again.
                    refresh(gatt);
                    gatt.close();
                }

                if (mBluetoothGatt != null) {
                    refresh(mBluetoothGatt);
                    mBluetoothGatt.close();
                }
                mBluetoothGatt = null;
                mGattService = null;
                //用作手动同步的计数
                dayCount = 0;
                DeviceInfo.getInstance().resetDeviceInfo();
                hasSyncBaseTime = false;
                if (callback != null) {
                    callback.connectState(device, state);
                }
            }
        } else {
            // Error path: the same cleanup, after which the listener gets connectionError with the
            // raw new state.
            logBuilder.append(DateUtil.dataToString(new Date(), "")+" connectstatechange error" + "\r\n");
            state = newState;
            if (gatt != null) {
                refresh(gatt);
                gatt.close();
            }

            if (mBluetoothGatt != null) {
                refresh(mBluetoothGatt);
                mBluetoothGatt.close();
            }
            mBluetoothGatt = null;
            mGattService = null;
            Log.e(TAG, "GATT operation error: error code = " + status);
            DeviceInfo.getInstance().resetDeviceInfo();
            if (callback != null) {
                callback.connectionError(device, tempConnectedState);
            }
        }
        super.onConnectionStateChange(connectedGatt, status, newState);
    }

    /**
     * Invokes the hidden BluetoothGatt.refresh method; returns false when it is missing or fails.
     */
    private boolean refresh(BluetoothGatt gatt) {

        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e("refreshServices()", "An exception occured while refreshing device");
        }
        return false;

    }

    private void parserGattService(BluetoothGattService gattService) {
        try {
            Method getDevice = gattService.getClass().getMethod("getDevice");
            if (getDevice != null) {
                Object o = getDevice.invoke(gattService);
                if (o != null) {
                    BluetoothDevice device = (BluetoothDevice) o;
                }
            }
        } catch (Exception e) {
            Log.e("parserGattService()", e.getMessage());
        }
    }

    /**
     * Logs the platform's private busy flag for debugging; failures are only logged.
     */
    private void parserGatt(BluetoothGatt gatt) {
        try {
            Field mDeviceBusy = gatt.getClass().getDeclaredField("mDeviceBusy");
            if (mDeviceBusy != null) {
                mDeviceBusy.setAccessible(true);
                boolean isBusy = (boolean) mDeviceBusy.get(gatt);
                Log.e("parserGatt()", "mDeviceBusy = " + isBusy);
            }
        } catch (Exception e) {
            Log.e("parserGatt()", e.getMessage());
        }
    }

    /**
     * Sets the connection's private busy flag to false when it is set; a missing field or refused
     * access leaves the flag alone and only logs.
     */
    private void setDeviceBusy(BluetoothGatt gatt) {
        if (gatt == null) return;
        try {
            Field mDeviceBusy = gatt.getClass().getDeclaredField("mDeviceBusy");
            if (mDeviceBusy != null) {
                mDeviceBusy.setAccessible(true);
                boolean isBusy = (boolean) mDeviceBusy.get(gatt);
                if (isBusy) {
                    mDeviceBusy.set(gatt, false);
                }
            }
        } catch (Exception e) {
            Log.e("parserGatt()", e.getMessage());
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }
        logBuilder.append(DateUtil.dataToString(new Date(), "")+" onServicesDiscovered" + "\r\n");
        Log.e(TAG, "onServicesDiscovered");
        // MAIN_SERVICE_DEFAULT wins when both services exist; a peripheral with neither is
        // disconnected.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mGattService = null;
            if (gatt.getService(MAIN_SERVICE_DEFAULT) != null) {
                MAIN_SERVICE = MAIN_SERVICE_DEFAULT;
                mGattService = gatt.getService(MAIN_SERVICE_DEFAULT);
            } else if (gatt.getService(MAIN_SERVICE_ANCS) != null) {
                mGattService = gatt.getService(MAIN_SERVICE_ANCS);
                MAIN_SERVICE = MAIN_SERVICE_ANCS;
            } else {
                disconnect();
            }
            // Each characteristic takes its ANCS variant when the chosen service has it, otherwise
            // the default, and notification setup starts once all three are chosen.
            if (mGattService != null) {
                if (mGattService.getCharacteristic(SEND_DATA_CHAR_ANCS) == null) {
                    SEND_DATA_CHAR = SEND_DATA_CHAR_DEFAULT;
                } else
                    SEND_DATA_CHAR = SEND_DATA_CHAR_ANCS;
                if (mGattService.getCharacteristic(RECEIVE_DATA_CHAR_ANCS) == null) {
                    RECEIVE_DATA_CHAR = RECEIVE_DATA_CHAR_DEFAULT;
                } else
                    RECEIVE_DATA_CHAR = RECEIVE_DATA_CHAR_ANCS;
                if (mGattService.getCharacteristic(REALTIME_RECEIVE_DATA_CHAR_ANCS) == null) {
                    REALTIME_RECEIVE_DATA_CHAR = REALTIME_RECEIVE_DATA_CHAR_DEFAULT;
                } else
                    REALTIME_RECEIVE_DATA_CHAR = REALTIME_RECEIVE_DATA_CHAR_ANCS;
                setEnableNotification();
            }
        }
        super.onServicesDiscovered(gatt, status);
    }

    /**
     * 注册Notification
     */
    public void setEnableNotification() {
        // For device types 33, 34 and 32 only the send characteristic is enabled here and the rest
        // is chained from onDescriptorWrite; other devices get the four steps 300 ms apart.
        if (tempConnectedState == BluetoothGatt.STATE_CONNECTED) {
            if (baseDevice != null && (baseDevice.getDeviceType() == 33 || baseDevice.getDeviceType() == 34 || baseDevice.getDeviceType() == 32)) {
                notiHandler.sendEmptyMessageDelayed(1, 300);
            } else {
                notiHandler.sendEmptyMessageDelayed(1, 300);
                notiHandler.sendEmptyMessageDelayed(2, 600);
                notiHandler.sendEmptyMessageDelayed(3, 900);
                notiHandler.sendEmptyMessageDelayed(4, 1200);

            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Heart rate measurement: bit 0 of the flags byte selects a 16-bit or 8-bit value at
        // offset 1. Example: flags 0x00 followed by 72 gives 72, and flags 0x01 followed by 0x48
        // 0x00 gives 72 too, read little-endian.
        if (characteristic != null && characteristic.getUuid().equals(HEARTRATE_SERVICE_CHARACTER)) {
            int heartRate = 0;
            Log.e(TAG, "onCharacteristicChanged = " + HEARTRATE_SERVICE_CHARACTER.toString());
            byte[] heartValue = characteristic.getValue();
            if (heartValue == null || heartValue.length < 2) {
                return;
            }
            if (isHeartRateInUINT16(heartValue[0])) {
                if (heartValue.length < 3) {
                    return;
                }
                heartRate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
            } else {
                heartRate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            }
            if (logBuilder == null) {
                logBuilder = new StringBuilder();
            }
            logBuilder.append(DateUtil.dataToString(new Date(), "")+" heartRate = " + heartRate+ "\r\n");

            Log.e(TAG, "onCharacteristicChanged heartRate = " + heartRate);
            // Readings of 30 or less are dropped before reaching the listener.
            if (heartRate <= 30) {
                return;
            }

            if (onHeartListener != null)
                onHeartListener.onHeartChanged(new HeartData(heartRate, Calendar.getInstance().getTimeInMillis()));
        } else {
            // Other characteristics go through the send, receive and realtime dispatch.
            handleCharacterisicChanged(gatt, characteristic);
        }
        super.onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Enables the extra indication named inline for device types 0 and 34 while the receive
     * characteristic's indication has not yet succeeded.
     */
    public void setHeartDescription() {
        if (mBluetoothGatt != null) {
            if (!isFF02Success) {
                if (baseDevice != null && (baseDevice.getDeviceType() == 0 || baseDevice.getDeviceType() == 34)) {
                    enableNotification(MAIN_SERVICE, UUID.fromString(""), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }

            }

        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
        Log.e(TAG, "**** onDescriptorWrite  ****,  " + descriptor.getUuid() + ",  " + descriptor.getCharacteristic().getUuid() + "0==" + status);
        // After the receive characteristic is enabled, heart rate notifications are requested 300
        // ms later on a timer thread, and isFF02Success stops further attempts for this
        // connection.
        if (descriptor.getCharacteristic().getUuid().equals(RECEIVE_DATA_CHAR) && status == BluetoothGatt.GATT_SUCCESS) {
            if (mBluetoothGatt.getService(HEARTRATE_SERVICE_UUID) != null) {
                mGattService_HeartRate = mBluetoothGatt.getService(HEARTRATE_SERVICE_UUID);
            }
            if (mGattService_HeartRate != null) {
                final BluetoothGattCharacteristic heartRateCharacteristic = mGattService_HeartRate.getCharacteristic(HEARTRATE_SERVICE_CHARACTER);
                final Timer heartRateTimer = new Timer();
                heartRateTimer.schedule(new TimerTask() {
                    public void run() {
                        heartRateTimer.cancel();
                        setHeartRateCharacteristicNotifi(heartRateCharacteristic, true);
                    }
                }, 300);
            }
            isFF02Success = true;
        }
        // Each successful descriptor write schedules its follow-up 300 ms later on a one-shot
        // timer that cancels itself.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "gatt success");
            final UUID uuid = descriptor.getCharacteristic().getUuid();

            isFF01Success = uuid.equals(SEND_DATA_CHAR);


            final Timer descriptorTimer = new Timer();
            descriptorTimer.schedule(new TimerTask() {
                public void run() {
                    descriptorTimer.cancel();
                    // Send characteristic ready: the three device types chain the realtime step,
                    // the busy flag is cleared, the first device info query is scheduled in 2 s,
                    // and the listener learns that sync is possible.
                    if (uuid.equals(SEND_DATA_CHAR)) {

                        Log.e(TAG, "uuid = " + SEND_DATA_CHAR.toString());

                        if (baseDevice != null && (baseDevice.getDeviceType() == 33 || baseDevice.getDeviceType() == 34 || baseDevice.getDeviceType() == 32)) {
                            enableNotification(MAIN_SERVICE, REALTIME_RECEIVE_DATA_CHAR, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }

                        setDeviceBusy(mBluetoothGatt);
                        deviceInfoHandler.sendEmptyMessageDelayed(1, 2000);


                        if (dsCallBack != null) {
                            dsCallBack.isReadySync(true);
                        }
                    } else if (uuid.equals(REALTIME_RECEIVE_DATA_CHAR)) {

                        // Realtime ready on the three device types: the receive step and the extra
                        // service step follow after 300 and 600 ms.
                        Log.e(TAG, "uuid = " + REALTIME_RECEIVE_DATA_CHAR.toString());

                        if (baseDevice != null && (baseDevice.getDeviceType() == 33 || baseDevice.getDeviceType() == 34 || baseDevice.getDeviceType() == 32)) {
                            notiHandler.sendEmptyMessageDelayed(2, 300);
                            notiHandler.sendEmptyMessageDelayed(4, 600);
                        }
                    }
                }
            }, 300);
            Log.e(TAG, "gatt success");
        } else {
            Log.e(TAG, "gatt failed");
            // A failed write is retried after 500 ms by matching the characteristic text against
            // the names written inline and enabling the same characteristic again.
            final String charUuid = descriptor.getCharacteristic().getUuid().toString();
            notiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (charUuid.equals(""))
                        enableNotification(MAIN_SERVICE, UUID.fromString(""), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    else if (charUuid.equals(""))
                        enableNotification(MAIN_SERVICE, UUID.fromString(""), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    else if (charUuid.equals(""))
                        enableNotification(MAIN_SERVICE, UUID.fromString(""), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    else if (charUuid.equals(""))
                        enableNotification(UUID.fromString(""), UUID.fromString(""), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }, 500);
        }
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    /**
     * RSSI requested by readRemoteRssi is forwarded to the listener whatever the status.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        if (dsCallBack != null) {
            dsCallBack.readRssiCompleted(rssi);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        byte[] value = characteristic.getValue();
        StringBuilder stringBuilder = null;
        if (value != null && value.length > 0) {
            if (logBuilder == null) {
                logBuilder = new StringBuilder();
            }
            // Successful writes are only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {//write success
                stringBuilder = new StringBuilder();
                for (int i = 0; i < value.length; i++) {
                    stringBuilder.append(String.format("", value[i]) + " ");
                }
                logBuilder.append(DateUtil.dataToString(new Date(), "")+" onCharacteristicWrite success " + stringBuilder.toString()).append("\r\n");
                Log.e(TAG, "gatt success,characteristic.value = " + stringBuilder.toString());
            } else {
                stringBuilder = new StringBuilder();
                for (int i = 0; i < value.length; i++) {
                    stringBuilder.append(String.format("", value[i]) + " ");
                }
                logBuilder.append(DateUtil.dataToString(new Date(), "")+" onCharacteristicWrite fail " + stringBuilder.toString()).append("\r\n");
                Log.e(TAG, "gatt fail,characteristic.value = " + stringBuilder.toString());
                // A failed frame is resent 150 ms later through writeHandler; array equals
                // compares identity, so the resend is skipped only when the value is the very
                // array recorded for the previous failure.
                if (cmdFailToWrite == null || !cmdFailToWrite.equals(characteristic.getValue())) {
                    cmdFailToWrite = characteristic.getValue();
                    writeHandler.sendEmptyMessageDelayed(1, 150);
                }
            }
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);

    }

    /**
     * Bit 0 of the heart rate flags byte marks a 16-bit value.
     */
    private boolean isHeartRateInUINT16(final byte propertyByte) {
        if ((propertyByte & 0x01) != 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Unsigned value of a byte, for example (byte) 0xF0 gives 240.
     */
    public int byte2Int(byte value) {
        return value & 0xFF;
    }


    /**
     * Frame last queued for resending by onCharacteristicWrite.
     */
    private byte[] cmdFailToWrite;//写入失败的指令

    // resends the last command that failed to write
    private Handler writeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, cmdFailToWrite);
        }
    };

    /**
     * Delayed handshake and sync steps posted from reply branches; built with the default
     * constructor like writeHandler, syncHandler and deviceInfoHandler, so it runs on the looper
     * of the thread that created the singleton.
     */
    private Handler commandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 16 resends the last recorded command once the handshake is done.
                case 16:
                    if (state == BluetoothGatt.STATE_CONNECTED) {
                        sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, mLastCommand);
                    }
                    break;
                case 17:
                    // 17 turns realtime data on until acknowledged, then schedules the first sync
                    // 2 s later when none has run on this connection.
                    if (state == BluetoothGatt.STATE_CONNECTED && !hasOpenRealTime) {
                        setRealTime();
                    }
                    if (isFirstTimeSync && syncState == BluetoothGatt.STATE_DISCONNECTED)
                        commandHandler.sendEmptyMessageDelayed(18, 2000);
                    break;
                case 18:
                    // 18 starts the automatic sync once per connection, and only while no sync is
                    // running.
                    if (syncState == BluetoothGatt.STATE_DISCONNECTED && isFirstTimeSync) {
                        isFirstTimeSync = false;
                        startSync();
                    }
                    break;
                case 19:
                    // 19 sends the caller name stored by sendPhoneNum; 20 syncs the clock.
                    phone = null;
                    sendPhoneName(name);
                    break;
                case 20:
                    syncTime();
                    break;
            }
        }
    };

    /**
     * Picks the settings frame by firmware: below 89, type 0 devices from firmware 88 use
     * send88AccessCmd and the rest the older frame; from 89 on, send88AccessCmd is used.
     */
    public void sendAccessibly(int hand) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            if (deviceInfo.getFirmwareHighVersion() < 89) {
                if (baseDevice != null && baseDevice.getDeviceType() == 0) {
                    if (deviceInfo.getFirmwareHighVersion() < 88) {
                        sendLow88AccessCmd(hand);
                    } else {
                        send88AccessCmd(hand);
                    }
                } else {
                    sendLow88AccessCmd(hand);
                }

            } else {
                send88AccessCmd(hand);
            }
        }
    }

    /**
     * 88版本以前的基础设置
     */
    public void sendLow88AccessCmd(int isLeftWatch) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            byte[] data = new byte[]{};
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }


    /**
     * 88版本以后的基础设置
     */
    public void send88AccessCmd(int isLeftWatch) {
        // 20-byte settings frame with version 3 and trailer 0xED. For the left hand, byte 4 also
        // sets bits 0, 3 and 5; + binds tighter than |, so 32 is added to the shifted interface
        // bit. Example with every stored state 0: left gives 0x29 and right gives 0x00.
        if (state == BluetoothGatt.STATE_CONNECTED) {
            byte[] data = new byte[20];
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            boolean isEnableLeft = isLeftWatch == 1 ? true : false;
            //帧头
            data[0] = (byte) (0xbe);
            //版本号
            data[1] = (byte) (0x03);
            data[2] = (byte) (9);
            //序列号
            data[3] = (byte) (0xfe);
            if (isEnableLeft) {//left
                data[4] = (byte) (deviceInfo.getStateLock() << 1
                        | 0x01
                        | deviceInfo.getStateVibrate() << 2
                        | 0x08
                        | deviceInfo.getStateHigh() << 4
                        | (deviceInfo.getStateBleInterface() << 6) + 32
                        | deviceInfo.getStateProtected() << 7);
            } else {//right hand
                data[4] = (byte) (deviceInfo.getStateLock() << 1
                        | deviceInfo.getStateVibrate() << 2
                        | deviceInfo.getStateHigh() << 4
                        | deviceInfo.getStateBleInterface() << 6
                        | deviceInfo.getStateProtected() << 7);
            }

            // Below firmware 89 only byte 5 carries extra flags; from 89 byte 5 gains three more
            // bits and byte 7 adds a second flag group.
            if (deviceInfo.getFirmwareHighVersion() < 89) {
                data[5] = (byte) (deviceInfo.getStateMenu() + (deviceInfo.getState5Vibrate() << 1) + (deviceInfo.getStateCallMsg() << 2) + (deviceInfo.getStateConnectVibrate() << 3));
                //占位byte
                for (int index = 6; index <= 18; index++) {
                    data[index] = 0;
                }
            } else {
                data[5] = (byte) (deviceInfo.getStateMenu() + (deviceInfo.getState5Vibrate() << 1) + (deviceInfo.getStateCallMsg() << 2) + (deviceInfo.getStateConnectVibrate() << 3) + (deviceInfo.getStatePinCode() << 4) + (deviceInfo.getCalIconHeart() << 5) + (deviceInfo.getCalCaculateMethod() << 6));
                data[6] = 0;
                data[7] = (byte) (deviceInfo.getBleRealTimeBroad() + (deviceInfo.getStateleftRight() << 2) + (deviceInfo.getStateAntiLost() << 3) + (deviceInfo.getStateCallRemind() << 4) + (deviceInfo.getStateMessageContent() << 5) + (deviceInfo.getStateMessageIcon() << 7));
                //占位byte
                for (int index = 8; index <= 18; index++) {
                    data[index] = 0;
                }
            }
            data[19] = (byte) 0xED;
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }

    /**
     * The result arrives in onReadRemoteRssi.
     */
    public void readRemoteRssi() {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * Four-byte frame whose third byte is 0x0d to enable and 0x0e otherwise.
     */
    public void sendAntiLost(int enable) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            byte[] data = {(byte) 0xbe, 0x06, (byte) (enable == 1 ? 0x0d : 0x0e), (byte) 0xed};
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }

    /**
     * 20-byte frame: byte 4 enable flag, up to 15 bytes of UTF-8 name from byte 5, then 0xFF.
     * Example: a 6-byte name fills bytes 5 to 10 and bytes 11 to 19 become 0xFF.
     */
    public void sendBleBroadcastName(String name, boolean isEnable) {
        if (state == BluetoothGatt.STATE_CONNECTED && name != null) {
            byte[] data = new byte[20];
            //帧头
            data[0] = (byte) 0xbe;
            data[1] = (byte) 0x06;
            data[2] = (byte) 0x11;
            //序列号
            data[3] = (byte) 0xfe;
            data[4] = isEnable ? (byte) 0x01 : (byte) 0x00;
            byte[] tempByte;
            try {
                tempByte = name.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                tempByte = name.getBytes();
                e.printStackTrace();
            }
            int length = tempByte.length;
            System.arraycopy(tempByte, 0, data, 5, length > 15 ? 15 : length);
            if (tempByte.length < 15) {
                for (int size = 19; size > length + 4; size--) {
                    data[size] = (byte) 0xFF;
                }
            }
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }

    /**
     * Starts a history sync after the handshake unless one is already running. A started write
     * sets syncState to CONNECTING and arms a 15 s timeout that the sync start reply cancels; a
     * failed write reports DISCONNECTED at once when a listener is set, and the timeout still
     * fires later.
     */
    public boolean startSync() {
        if (state != BluetoothGatt.STATE_CONNECTED)
            return false;
        if (syncState == BluetoothGatt.STATE_CONNECTING)
            return false;
        else if (sendCmdSync()) {
            syncHandler.sendEmptyMessageDelayed(1, 15 * 1000);
            syncState = BluetoothGatt.STATE_CONNECTING;
            return true;
        } else {
            syncHandler.sendEmptyMessageDelayed(1, 15 * 1000);
            if (callback != null) {
                syncState = BluetoothGatt.STATE_DISCONNECTED;
                callback.syncState(syncState);
            }
            return false;
        }
    }

    public boolean sendCmdSync() {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            String time = getString("cmd_last_sync_time" + currentMac, null);

            byte[] data = new byte[]{};
            return sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
        return false;

    }

    /**
     * Sync timeout: without a reply the run is marked DISCONNECTED and reported.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (callback == null)
                    return;
                syncState = BluetoothGatt.STATE_DISCONNECTED;
                callback.syncState(syncState);
            }
        }
    };

    /**
     * 1 queries device info and repeats every 6 s while the handshake is not complete; 2 sends
     * base settings from connectSuccess unless they were already confirmed.
     */
    public Handler deviceInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                sendDeviceInfo();
                if (state != BluetoothGatt.STATE_CONNECTED)
                    deviceInfoHandler.sendEmptyMessageDelayed(1, 6000);
            } else if (msg.what == 2) {
                if (!hasSyncBaseTime) {
                    sendBaseTime();
                }
            }
        }

    };

    /**
     * Tests the raw link state, because the device info reply drives the handshake that sets
     * state.
     */
    @Override
    public void sendDeviceInfo() {
        Log.e(TAG, "sendDeviceInfo");
        if (tempConnectedState == BluetoothGatt.STATE_CONNECTED) {
            byte[] data = new byte[]{};
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);

        }
    }


    /**
     * Base settings frame, sent 3 s after connectSuccess unless a handshake reply cancels the
     * pending message first.
     */
    public void sendBaseTime() {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            //时钟,公英制等设置
            byte[] data = new byte[]{};
            final UserInfo userInfo = UserInfo.getInstance(context);
            byte is24Hour = DateUtil.is24Hour(context) ? (byte) 0x00 : (byte) 0x01;
            byte metricImperial = (byte) (userInfo.getMetricImperial());
            int tempActiveTimeZone = userInfo.getActiveTimeZone();
            byte activeTimeZone = (byte) (tempActiveTimeZone < 0 ? Math.abs(tempActiveTimeZone) * 2 + 128 : Math.abs(tempActiveTimeZone) * 2);
            int tempTimeZone = DateUtil.getTimeZone();
            byte timeZone = (byte) (tempTimeZone < 0 ? Math.abs(tempTimeZone) * 2 + 128 : Math.abs(tempTimeZone) * 2);
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            data = new byte[]{};
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }


    /**
     * Marks the handshake complete, reports it, and schedules base settings 3 s later through
     * deviceInfoHandler message 2.
     */
    private void connectSuccess(BluetoothGatt gatt) {
        state = BluetoothGatt.STATE_CONNECTED;
        if (callback != null) {
            callback.connectState(gatt == null ? null : gatt.getDevice(), state);
        }
        deviceInfoHandler.sendEmptyMessageDelayed(2, 3000);
        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }
        logBuilder.append(DateUtil.dataToString(new Date(), "")+" connect success"+"\r\n");
    }

    /**
     * The base class reset runs first, then the device is told when connected.
     */
    @Override
    public void reset() {
        super.reset();
        if (state == BluetoothGatt.STATE_CONNECTED) {
            byte[] data = new byte[]{};
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }

    /**
     * 14-byte clock frame: year big-endian, 1-based month, day, weekday counted from 0 for Sunday,
     * time zone, hour, minute, second, and 0 for a 24-hour clock or 1 otherwise.
     */
    public void sendCurrentTime() {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            int tempTimeZone = DateUtil.getTimeZone();
            // Time zone magnitude doubled, with 128 added for negative zones: -5 gives 138 and 8
            // gives 16.
            byte timeZone = (byte) (tempTimeZone < 0 ? Math.abs(tempTimeZone) * 2 + 128 : Math.abs(tempTimeZone) * 2);
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            byte[] time = new byte[]{
                    (byte) 0xbe, (byte) 0x01, (byte) 0x02, (byte) 0xfe,
                    (byte) (year >> 8), (byte) (year), (byte) (cal.get(Calendar.MONTH) + 1), (byte) (cal.get(Calendar.DAY_OF_MONTH)),
                    (byte) (cal.get(Calendar.DAY_OF_WEEK) - 1), timeZone, (byte) (cal.get(Calendar.HOUR_OF_DAY)), (byte) (cal.get(Calendar.MINUTE)),
                    (byte) cal.get(Calendar.SECOND), (byte) (DateUtil.is24Hour(context) ? 0x00 : 0x01)};

            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, time);
        }
    }

    /**
     * 发送用户信息
     */
    public void sendUserInfo() {
        // User frame: birthday parsed from yyyy-MM-dd, weight and stride scaled by 100 and
        // truncated, height scaled by 100 and rounded, target steps as three big-endian bytes,
        // then sleep target hour and minute. Example: weight 70.5 gives 7050, sent as 0x1B and
        // 0x8A.
        if (state == BluetoothGatt.STATE_CONNECTED) {

            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            final UserInfo userInfo = UserInfo.getInstance(context);
            String birthday[] = userInfo.getBirthday().split("-");

            int birthYear = Integer.parseInt(birthday[0]);
            int birthMonth = Integer.parseInt(birthday[1]);
            int birthDay = Integer.parseInt(birthday[2]);


            int targetStep = userInfo.getTargetStep();

            int metricImperial = userInfo.getMetricImperial();

            int weight = (int) (userInfo.getWeight() * 100);
            int stride = (int) (userInfo.getStrideLength() * 100);
            int height = Math.round(userInfo.getHeight() * 100);

            AutoSleep autoSleep = AutoSleep.getInstance(context);
            int sleepTargetHour = autoSleep.getSleepTargetHour();
            int sleepTargetMin = autoSleep.getSleepTargetMin();
            byte[] data = new byte[]{};
            // Below firmware 89, bytes 4 to 7 are the birth year in two bytes, then month and day.
            if (deviceInfo.getFirmwareHighVersion() < 89) {
                data = new byte[]{(byte) 0xbe, 1, 3, (byte) 0xfe, (byte) (birthYear >> 8),
                        (byte) birthYear, (byte) birthMonth, (byte) birthDay,
                        (byte) (weight >> 8), (byte) weight, (byte) (targetStep >> 16),
                        (byte) (targetStep >> 8), (byte) targetStep, (byte) (stride >> 8),
                        (byte) (stride), (byte) (sleepTargetHour), (byte) (sleepTargetMin)};
            } else {
                // from firmware 89 the birthday bytes carry height, age and gender
                data = new byte[]{(byte) 0xbe, 1, 3, (byte) 0xfe, (byte) ((0xffff & height) >> 8), (byte) (height), (byte) (getAge()), (byte) userInfo.getGender(),
                        (byte) (weight >> 8), (byte) weight, (byte) (targetStep >> 16),
                        (byte) (targetStep >> 8), (byte) targetStep, (byte) (stride >> 8),
                        (byte) (stride), (byte) (sleepTargetHour), (byte) (sleepTargetMin)};
            }

            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }

    /**
     * Whole years between the stored birthday and today, with month index * 100 + day ordering
     * dates within a year. Example: today in month index 2, day 5 gives 205, a birthday in month
     * index 5, day 20 gives 520, so one year is taken off.
     */
    private int getAge() {
        final UserInfo userInfo = UserInfo.getInstance(context);
        String birth = userInfo.getBirthday();
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        int nowMonthDay = now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH);
        now.setTime(DateUtil.stringToDate(birth, "yyyy-MM-dd"));
        int birthYear = now.get(Calendar.YEAR);
        // One year less while this year's birthday is still to come.
        return nowYear - birthYear - (nowMonthDay < now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) ? 1 : 0);
    }


    /**
     * 20-byte name frame: byte 4 is the length in the platform charset capped at 15, the name
     * bytes follow from byte 5 and the rest is 0xff; a null name sends length 0 and all padding.
     */
    public void sendPhoneName(String name) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (name == null)
                name = "";
            byte[] command = new byte[20];
            command[0] = (byte) (0xbe);
            command[1] = (byte) (0x06);
            command[2] = (byte) (0x01);
            command[3] = (byte) (0xfe);

            byte[] nameByte = name.getBytes();


            byte nameLength = (byte) nameByte.length;
            if (nameLength > 0x0f) {
                nameLength = 0x0f;
            }
            command[4] = nameLength;
            // 内容最多15个
            int pos = 5;
            for (int byteCount = 0; byteCount < nameLength; byteCount++) {
                command[pos++] = nameByte[byteCount];
            }
            if (pos < 20) {
                int endPos = pos;
                while (pos < 20) {
                    command[endPos] = (byte) 0xff;
                    pos++;
                    endPos++;
                }
            }
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, command);

        }

    }

    /**
     * Stores number and name for the later name frame and sends the number as a call, type 0.
     */
    public void sendPhoneNum(String phoneNum, String name) {
        this.phone = phoneNum;
        this.name = name;
        sendPhoneNum(phone, 0);
    }

    /**
     * 发送信息电话条数
     *
     * @param type 如果等于0的时候是未接电话，其余是短信未读
     */


    public void sendPhoneNum(String phoneNum, int type) {
        // A null number is dropped for calls and sent as empty for other types; the layout matches
        // sendPhoneName, but the text is UTF-8 capped at 15 bytes.
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (type == 0 && phoneNum == null) {
                return;
            }
            byte[] command = new byte[20];
            command[0] = (byte) (0xbe);
            command[1] = (byte) (0x06);
            //0x02电话 0x01电短信
            command[2] = (byte) (type == 0 ? 0x02 : 0x01);
            command[3] = (byte) (0xfe);

            phoneNum = phoneNum == null ? "" : phoneNum;
            byte[] phoneNumByte = null;
            try {
                phoneNumByte = phoneNum.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }

            int length = phoneNumByte == null ? 0 : phoneNumByte.length;
            byte phoneNumLength = (byte) (length > 0x0f ? 0x0f : length);
            command[4] = phoneNumLength;
            // 内容最多15个

            int pos = 5;
            for (int byteCount = 0; byteCount < phoneNumLength; byteCount++) {
                command[pos++] = phoneNumByte[byteCount];
            }
            if (pos < 20) {
                int endPos = pos;
                while (pos < 20) {
                    command[endPos] = (byte) 0xff;
                    pos++;
                    endPos++;
                }
            }
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, command);
        }

    }


    /**
     * 发送第几天的同步
     */
    private void sendSyncDay(int year, int month, int day) {
        // 10-byte day request: year big-endian, 1-based month, day and two zero bytes; nothing is
        // sent before the handshake, so a run whose link drops stops requesting days.
        if (state == BluetoothGatt.STATE_CONNECTED) {


            byte[] data = new byte[]{};
            data = new byte[]{(byte) 0xbe, 0x02, 0x01, (byte) 0xfe, (byte) (year >> 8), (byte) year, (byte) month, (byte) day, 0, 0
            };
            sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
        }
    }

    /**
     * Settings frame for firmware 88 and later, with version 3 and trailer 0xED. Byte 4 packs
     * eight flags from bit 0 to bit 7, photo through protected, so only lock and vibrate set give
     * 0b110 = 6; byte 7 is filled from firmware 89 on.
     */
    public void setInfoForDevice(DeviceInfo deviceInfo) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            if (deviceInfo != null && deviceInfo.getFirmwareHighVersion() >= 88) {
                byte stateLock = (byte) (deviceInfo.getStatePhoto() + (deviceInfo.getStateLock() << 1) + (deviceInfo.getStateVibrate() << 2) + (deviceInfo.getStateFindPhone() << 3) + (deviceInfo.getStateHigh() << 4) + (deviceInfo.getStateMusic() << 5) + (deviceInfo.getStateBleInterface() << 6) + (deviceInfo.getStateProtected() << 7));
                byte customInterface1 = 0;
                byte customInterface2 = 0;
                if (deviceInfo.getFirmwareHighVersion() < 89) {
                    customInterface1 = (byte) (deviceInfo.getStateMenu() + (deviceInfo.getState5Vibrate() << 1) + (deviceInfo.getStateCallMsg() << 2) + (deviceInfo.getStateConnectVibrate() << 3));
                    customInterface2 = 0;
                } else {
                    customInterface1 = (byte) (deviceInfo.getStateMenu() + (deviceInfo.getState5Vibrate() << 1) + (deviceInfo.getStateCallMsg() << 2) + (deviceInfo.getStateConnectVibrate() << 3) + (deviceInfo.getStatePinCode() << 4) + (deviceInfo.getCalIconHeart() << 5) + (deviceInfo.getCalCaculateMethod() << 6));
                    customInterface2 = (byte) (deviceInfo.getBleRealTimeBroad() + (deviceInfo.getStateleftRight() << 2) + (deviceInfo.getStateAntiLost() << 3) + (deviceInfo.getStateCallRemind() << 4) + (deviceInfo.getStateMessageContent() << 5) + (deviceInfo.getStateMessageIcon() << 7));
                }
                byte data[] = new byte[20];
                //帧头
                data[0] = (byte) (0xbe);
                //版本号
                data[1] = (byte) (0x3);
                data[2] = (byte) 9;
                //序列号
                data[3] = (byte) (0xfe);

                data[4] = stateLock;
                data[5] = customInterface1;
                data[6] = 0;
                data[7] = customInterface2;

                for (int index = 8; index <= 18; index++) {
                    data[index] = 0;
                }
                data[19] = (byte) (0xED);
                sendCommand(SEND_DATA_CHAR, mGattService, mBluetoothGatt, data);
            }
        }
    }


}
