/*
 * Builds form parameters for login and registration and posts them through one RequestHandler,
 * returning its raw response. One parameter map is shared by all three methods and cleared at the
 * start of each, so keys from an earlier request never carry into the next. The last response is
 * also kept in mResponse. A call made on the main thread fails inside the handler and yields null.
 */
package com.quanomex.ihealth.Utils;

import android.content.Context;
import android.support.annotation.Nullable;

import com.quanomex.ihealth.Model.Constant;

import java.util.HashMap;

public class Webservice {
    private Context mContext;
    /**
     * One handler per Webservice, so its requests share that handler's connection fields.
     */
    private RequestHandler requestHandler;
    private HashMap<String, String> mPostDataParams;
    private String mResponse;

    public Webservice(Context context) {
        mPostDataParams = new HashMap<>();
        mResponse = "";
        mContext = context;
        requestHandler = new RequestHandler();

    }

    /**
     * Function to get the login data from the server
     *
     * @return response from the server
     * @throws Exception
     */
    public String getLoginData(String uri, String email, String password, String fcmId, String imei, String os) throws Exception {

        System.out.println("Reg id: "+fcmId);
        System.out.println("imei: "+imei);
        System.out.println("os: "+os);

        mPostDataParams.clear();
        mPostDataParams.put("username", email);
        mPostDataParams.put("password", password);
        mPostDataParams.put("regid", fcmId);
        mPostDataParams.put("imei", imei);
        mPostDataParams.put("os", os);
        // Posts to the caller-supplied uri; the result is null on a network failure or timeout and
        // "" on a non-200 status.
        mResponse = requestHandler.sendPostRequest(uri, mPostDataParams);
        return mResponse;
    }

    public String registration(@Nullable String name, @Nullable String email, @Nullable String password, String confirmPassword, String gender, String height, String weight) throws Exception {
        mPostDataParams.clear();
        mPostDataParams.put("name", name);
        mPostDataParams.put("email", email);
        mPostDataParams.put("password", password);
        mPostDataParams.put("password_confirmation", confirmPassword);
        mPostDataParams.put("gender", gender);
        mPostDataParams.put("height", height);
        mPostDataParams.put("weight", weight);
        // client_id is always sent as "1"; the target comes from Constant.userRegistration().
        mPostDataParams.put("client_id", String.valueOf(1));
        mResponse = requestHandler.sendPostRequest(Constant.userRegistration(), mPostDataParams);
        return mResponse;

    }

    public String userLogin(@Nullable String email, @Nullable String password, @Nullable String imei,@Nullable String fcmId) throws Exception{
        mPostDataParams.clear();
        mPostDataParams.put("email", email);
        mPostDataParams.put("password", password);
        mPostDataParams.put("os", "android");
        mPostDataParams.put("imei", imei);
        mPostDataParams.put("client_id", String.valueOf(1));
        // The push token can still be null before Firebase has made one.
        mPostDataParams.put("fcm_token", fcmId == null ? "" : fcmId);
        // debug is always sent as "1", and os is fixed to "android" for this login path.
        mPostDataParams.put("debug", String.valueOf(1));
        mResponse= requestHandler.sendPostRequest(Constant.userLogin(), mPostDataParams);
        System.out.println("mResponse login: "+mResponse);
        return mResponse;
    }
}
