/*
 * Sends REST calls through one app-wide Volley queue. Each getter builds a GET JsonObjectRequest,
 * and httpRequest tags it so httpCancelAll can cancel it. Replies reach the caller as a Message
 * whose obj is a ClientResponse and whose what names the call. A reply is read from a "success"
 * boolean, an optional "message" text and the first element of a "list" array, which GsonTools
 * turns into an entity stored in the response map. Transport errors go through onError instead,
 * which sends a Failed response with the same message type.
 */
package com.obraren.app.hdoctor.HttpRestClient;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obraren.app.hdoctor.HDoctorApplication;
import com.obraren.app.hdoctor.entity.SignInfo;
import com.obraren.app.hdoctor.entity.VersionInfo;
import com.obraren.app.hdoctor.utils.GsonTools;
import com.obraren.app.hdoctor.utils.MessageTypeConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the http requests through a Volley queue, RESTFul style
 */
public class HDoctorRestClientUsage {

    private static final String TAG = "HDoctorRestClientUsage";
    private static final String HTTP_MESSAGE_DESC = "message";
    private static final String HTTP_SUCCESS_CODE = "success";

    /**
     * Created when the class loads, from HDoctorApplication's instance, so this class must not be
     * touched before the Application's onCreate; every request shares this queue.
     */
    private static RequestQueue sRequestQueue = Volley.newRequestQueue(HDoctorApplication.getInstance().getApplicationContext());

    public static void getUpdateVersion(String url, final Handler handler) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.i("### onResponse", "GET_JsonObjectRequest:" + jsonObject.toString());
                        ClientResponse res = new ClientResponse();
                        Map<String, Object> map = new HashMap<String, Object>();
                        try {
                            // Succeed only means the HTTP call returned; setResultCode then
                            // separates server success (1) from a server-reported failure (0).
                            res.setResponseCode(ClientResponse.ResponseCode.Succeed);
                            boolean resultCode = jsonObject.getBoolean(HTTP_SUCCESS_CODE);
                            if (resultCode == true) {
                                res.setResultCode(1);
                            } else {
                                res.setResultCode(0);
                                // getString throws JSONException if "message" is absent, which
                                // skips the list parsing and goes to the catch.
                                String resultDesc = jsonObject.getString(HTTP_MESSAGE_DESC);
                                res.setResultDesc(resultDesc);
                            }

                            // Only element 0 of "list" is used; a missing or empty array throws
                            // JSONException. Example: {"success":true,"list":[{...}]} yields
                            // result code 1 and a map holding "versioninfo".
                            String jsonVersionInfo = jsonObject.getJSONArray("list").getJSONObject(0).toString();
                            VersionInfo version = GsonTools.createObjectByJsonStr(jsonVersionInfo,VersionInfo.class);

                            map.put("versioninfo", version);

                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                            // Turns the response into Failed even though HTTP succeeded, and the
                            // map stays without "versioninfo".
                            res.setResponseCode(ClientResponse.ResponseCode.Failed); //没有版本信息时不算成功
                        }
                        // The map is attached even when empty, so handlers must check that the key
                        // is present.
                        res.setObj(map);
                        Message msg = Message.obtain();
                        // msg.what lets the handler tell the version-check reply from other
                        // replies.
                        msg.what = MessageTypeConfig.CheckVersionMsg.MSGTYPE_CHECK_VERSION;
                        if (res != null) {
                            msg.obj = res;
                            handler.sendMessage(msg);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("### onErrorResponse", "GET_JsonObjectRequest:" + volleyError.toString());
                // The handler gets a Failed ClientResponse with the same what as a normal reply,
                // and no map.
                onError(MessageTypeConfig.CheckVersionMsg.MSGTYPE_CHECK_VERSION,handler);
            }
        });

        httpRequest(jsonObjectRequest);
    }


    /**
     * Same flow as getUpdateVersion, but stores the first "list" element as a SignInfo under the
     * key "signinfo" and replies with MSGTYPE_GET_INFO.
     */
    public static void getSignInfo(String url, final Handler handler) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.i("### onResponse", "GET_JsonObjectRequest:" + jsonObject.toString());
                        ClientResponse res = new ClientResponse();
                        Map<String, Object> map = new HashMap<String, Object>();
                        try {
                            res.setResponseCode(ClientResponse.ResponseCode.Succeed);
                            boolean resultCode = jsonObject.getBoolean(HTTP_SUCCESS_CODE);
                            if (resultCode == true) {
                                res.setResultCode(1);
                            } else {
                                res.setResultCode(0);
                                String resultDesc = jsonObject.getString(HTTP_MESSAGE_DESC);
                                res.setResultDesc(resultDesc);
                            }

                            String jsonSignInfo = jsonObject.getJSONArray("list").getJSONObject(0).toString();
                            SignInfo signInfo = GsonTools.createObjectByJsonStr(jsonSignInfo,SignInfo.class);

                            map.put("signinfo", signInfo);

                        } catch (JSONException e) {
                            // Unlike the version check, a parse failure leaves the response
                            // Succeed; the handler receives an empty map with no "signinfo" entry.
                            Log.e(TAG, e.toString());
                        }
                        res.setObj(map);
                        Message msg = Message.obtain();
                        msg.what = MessageTypeConfig.GetSignInfoMsg.MSGTYPE_GET_INFO;
                        if (res != null) {
                            msg.obj = res;
                            handler.sendMessage(msg);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("### onErrorResponse", "GET_JsonObjectRequest:" + volleyError.toString());
                onError(MessageTypeConfig.GetSignInfoMsg.MSGTYPE_GET_INFO,handler);
            }
        });

        httpRequest(jsonObjectRequest);
    }


    /**
     * Cancels only requests tagged with TAG, that is, those sent through httpRequest; Volley calls
     * no listener for a cancelled request, so its handler gets no message.
     */
    public static void httpCancelAll() {
        sRequestQueue.cancelAll(TAG);
    }

    /**
     * 网络通信
     * @param jsonObjectRequest
     */
    public static void httpRequest(JsonObjectRequest jsonObjectRequest) {
        // The tag is what lets httpCancelAll find this request.
        jsonObjectRequest.setTag(TAG);
        sRequestQueue.add(jsonObjectRequest);
    }

    public static void httpRequest(JsonArrayRequest jsonArrayRequest) {
        jsonArrayRequest.setTag(TAG);
        sRequestQueue.add(jsonArrayRequest);
    }
    /**
     * msg is the Message.what code to reply with, not text; the response carries only the Failed
     * code.
     */
    public static void onError(final int msg, final Handler handler) {
        ClientResponse res = new ClientResponse();
        res.setResponseCode(ClientResponse.ResponseCode.Failed);

        Message message = Message.obtain();
        message.what = msg;
        if (res != null) {
            message.obj = res;
            handler.sendMessage(message);
        }
    }

}
