package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.util.LogEventsUtils;

import org.json.JSONObject;

/**
 * Passes a call's result on to its handler, except a first 401 (the server no longer knows the
 * device id): then the queue is paused, the SDK registers again and the call is repeated with
 * the new id. A second 401, or a failed registration, reaches the handler as a failure.
 */
public class UnauthorizedHandler implements XPResponseHandler {
    private static final String TAG = "UnauthorizedHandler";

    protected final Context mContext;
    protected final XPResponseHandler mHandler;
    private String mMethod;
    private JSONObject mParams;
    /**
     * This allows one retry per handler. It is set before registering, so a 401 from the repeated
     * call goes straight to mHandler.
     */
    private boolean mRetried = false;

    public UnauthorizedHandler(Context context, XPResponseHandler handler) {
        mContext = context;
        mHandler = handler;
    }

    void setRequest(String method, JSONObject params) {
        mMethod = method;
        mParams = params;
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        mHandler.onSuccess(statusCode, response);
    }

    @Override
    public void onFailure(final int statusCode, final String errorDetail, final Throwable exception) {
        // mMethod is null when setRequest was never called, as for the registration call itself,
        // so such a 401 is not retried.
        if (statusCode != 401 || mRetried || mMethod == null) {
            mHandler.onFailure(statusCode, errorDetail, exception);
            return;
        }
        mRetried = true;
        LogEventsUtils.sendLogTextMessage(TAG, describe() + ": device unknown to the server, registering again");
        // The queue is paused first so it waits for the new id while registration runs.
        ConnectionManager.getInstance().setRegistered(false);
        final RegisterOnServerHandler registerHandler = new RegisterOnServerHandler(mContext);
        // The registration handler is wrapped without setRequest, so a 401 during registration
        // fails instead of looping.
        XtremeRestClient.registerOnServer(mContext, new UnauthorizedHandler(mContext, new XPResponseHandler() {
            @Override
            public void onSuccess(int code, String response) {
                registerHandler.onSuccess(code, response);
                // This handler is passed again with mRetried set. post stores the same method and
                // params, and the body is rebuilt with the new device id.
                XtremeRestClient.post(mContext, mMethod, mParams, UnauthorizedHandler.this);
            }

            @Override
            public void onFailure(int code, String detail, Throwable e) {
                registerHandler.onFailure(code, detail, e);
                // mHandler sees the original 401, not the registration's error.
                mHandler.onFailure(statusCode, errorDetail, exception);
            }
        }));
    }

    protected String describe() {
        return mMethod;
    }
}
