/*
 * Listens for phone-state broadcasts, keeps two flags recording whether the current call rang and
 * was then answered, and looks up a contact name for the reported number. Only the ringing state
 * passes the number and name on to CmdController. The idle, ringing and off-hook states map to
 * codes 0, 1 and 2 for sendCommingPhoneNumber. The flags live on the receiver instance, so they
 * carry over only between broadcasts delivered to that same instance. A separate static helper
 * packs a type and a name into a fixed 20-byte frame.
 */
package com.minozo.isportlibrary.call;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.minozo.isportlibrary.controller.CmdController;

import java.nio.charset.Charset;

public class CallReceiver extends BroadcastReceiver {

    public static final String CALL_PATH = "cjm_call_path";
    private Context context;
    private boolean hasRung = false;
    private boolean isCalling = false;
    /**
     * Shared log tag for the call-state and lookup messages below.
     */
    private final static String TAG = "sms";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with any other action are ignored.
        if (intent.getAction()
                .equals("android.intent.action.PHONE_STATE")) {
            // On API 24 and above, the receiver returns before touching the extras unless
            // READ_PHONE_STATE has been granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // This extra can be absent, so each state branch checks for null before looking up or
            // forwarding anything.
            String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            if (state == null) {
                return;
            }
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // hasRung marks a call that rang first. If it went idle without being answered,
                // the mark is dropped here.
                if (hasRung && !isCalling) {
                    hasRung = false;
                }
                // Idle always ends any call in progress, whether or not it rang first.
                isCalling = false;
                if (phoneNumber != null) {
                    // Two contact lookups run here: contactNameByNumber supplies the forwarded
                    // name, and the logged name comes from getContactNameByPhoneNumber.
                    sendCommingPhoneNumber(0, context, phoneNumber, contactNameByNumber(context,phoneNumber));
                    Log.i(TAG, "CallReceiver Phone Number : " + getContactNameByPhoneNumber(context, phoneNumber));
                }
            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                hasRung = true;
                if (phoneNumber != null) {
                    sendCommingPhoneNumber(1, context, phoneNumber, contactNameByNumber(context,phoneNumber));
                    Log.i(TAG, "CallReceiver Phone Number : " + getContactNameByPhoneNumber(context, phoneNumber));
                }
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Off-hook without a preceding ring, as with an outgoing call, leaves isCalling
                // false.
                if (hasRung) {
                    isCalling = true;
                }
                if (phoneNumber != null) {
                    sendCommingPhoneNumber(2, context, phoneNumber, contactNameByNumber(context,phoneNumber));
                    Log.i(TAG, "CallReceiver Phone Number : " + getContactNameByPhoneNumber(context, phoneNumber));
                }
            }
        }
    }



    /**
     * 通过电话号码获取联系人名字
     *
     * @param context     context上下文
     * @param phoneNumber phoneNumber 电话号码
     * @return 联系人名字
     */
    public static String getContactNameByPhoneNumber(Context context, String phoneNumber) {
        // Returns an empty string when permission is missing, but null when the query fails or
        // finds no match, so callers must handle both.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,//0
                ContactsContract.CommonDataKinds.Phone.NUMBER//1
        };
        // Matches the NUMBER column by exact string equality, so a stored number formatted
        // differently from the incoming one finds no row.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[]{String.valueOf(phoneNumber)}, null);
        try {
            if (cursor == null) {
                Log.d(TAG, "getPeople null");
                return null;
            }
            if (cursor != null) {
                Log.e("TGG", "cursor=========================" + cursor.getCount());
                cursor.getColumnNames();
            }
            if (cursor.getCount() > 0) {
                // When several contacts share the number, only the first row's name is returned.
                cursor.moveToPosition(0);
                int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                return cursor.getString(nameFieldColumnIndex);
            }
        } finally {
            // Runs on every exit, including the early returns, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    public void sendCommingPhoneNumber(int type, Context context, String phoneNumber, String name) {
        Log.e(TAG, "sendCommingPhoneNumber");
        // Only type 1 (ringing) is sent to the controller; idle and off-hook only log.
        if (type == 1) {
            CmdController.getInstance(context).sendPhoneNum(phoneNumber, name);
        }
    }


    /**
     * 20字节: 第0、1字节为类型标志, 其后最多18字节为UTF-8编码的名字
     */
    public static byte[] parser337BNumberNameToByte(int type, String phone_number_name) {
        byte[] phone_number_name_bytes=null;

        // Type 1 stays 1, type 2 stays 2, and any other value becomes 3.
        int nameType = 3;
        switch (type) {
            case 1:
                nameType = 1;
                break;
            case 2:
                nameType = 2;
                break;
            default:
                break;
        }
        // Null or empty input yields null, and no frame is built.
        if(phone_number_name==null||phone_number_name.length()==0){
            return null;
        }
        phone_number_name_bytes = new byte[20];
        // Byte 0 is 0x01 only for type 1 and byte 1 only for type 2; other types leave both 0x00.
        phone_number_name_bytes[0] = (byte) (nameType == 1 ? 0x01 : 0x00);
            phone_number_name_bytes[1] = (byte) (nameType == 2 ? 0x01 : 0x00);

        byte[] temp = phone_number_name
                .getBytes(Charset.forName("UTF-8"));
        // Long names are cut to 18 bytes. For example, seven three-byte UTF-8 characters take 21
        // bytes and are cut to 18, keeping six.
        if (temp.length > 18) {
            byte[] temp2 = new byte[18];
            System.arraycopy(temp, 0, temp2, 0, 18);
            temp = temp2;
        }
        // The name starts at index 2, and the unused tail stays zero because new arrays are
        // zero-filled. For example, "Tom" fills bytes 2–4 and leaves 5–19 as 0x00.
        System.arraycopy(temp, 0, phone_number_name_bytes, 2, temp.length);

        return phone_number_name_bytes;
    }


    public String contactNameByNumber(Context ctx, String number) {
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        //得到ContentResolver对象
        ContentResolver cr = ctx.getContentResolver();
        // Stays empty when permission is granted but nothing matches, so this method returns ""
        // rather than null for a missing permission or no match.
        String contactName = "";

//返回与指定number 匹配的contact 的URI

        Uri personUri = Uri.parse("content://com.android.contacts/data/phones/filter/" + number);

        Cursor contactsCursor = cr.query(personUri, new String[]{"display_name"}, null, null, null);

        try {
            // moveToFirst is false on an empty cursor, so no name is read.
            if (contactsCursor != null && contactsCursor.moveToFirst()) {
                contactName = contactsCursor.getString(0);
                Log.i(TAG, contactName);
            }

        } finally {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
        return contactName;
    }

}
