/*
 * Bridges a WebView page to a profile service, exposing device, parent-account and child-profile
 * data to JavaScript and forwarding page events to a JSInterfaceListener. The constructor creates
 * a ProfileServiceProxy with this object as its listener. When the service connects, a message is
 * posted to EventHandler, which runs lazyInitiate to pick the profile to serve and read the app
 * version. Until that has run, child getters return -1 or an empty string and the version is
 * empty. JavaScript calls arrive on the WebView's bridge thread while lazyInitiate runs on the
 * handler's thread, so the fields they share are volatile.
 */
package com.taltario.webcallservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.sybevik.contentprofile.ProfileInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface implements ProfileServiceProxy.ProfileServiceProxyListener {
    private static final String TAG = "PSPL";

    private Context mCX = null;
    private JSInterfaceListener mListener = null;

    /**
     * Active profile reported by the service, or -1 before connection or when none is active; the
     * page sees it as the current profile id.
     */
    private volatile int mCurrentProfileID = -1;
    /**
     * Profile whose data the child getters return: the active profile, or the lowest existing id
     * when none is active, or -1 when there are no profiles.
     */
    private volatile int mProfileID = -1;
    /**
     * Only assigned here, so the page always gets this fixed name.
     */
    private String mCurrentBrowserAppName = "LeapSearch";
    /**
     * Empty until lazyInitiate fills it once from the package's versionName.
     */
    private volatile String mJsBridgeVersion = "";

    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so this
     * object must be built on a thread that has one, normally the main thread.
     */
    private final Handler mHandler = new EventHandler(this);
    private ProfileServiceProxy mProfileServiceProxy;

    public JSInterface(Context mContext, JSInterfaceListener mListener) {
        this.mCX = mContext;
        this.mListener = mListener;

        // Created last because the proxy receives this object as its listener and may call back
        // into it.
        mProfileServiceProxy = new ProfileServiceProxy(this.mCX, this);
    }

    /**
     * Defers lazyInitiate to the handler's thread instead of running it on whichever thread
     * delivers the connect callback.
     */
    public void onProfileServiceConnected(){
        mHandler.sendMessage(mHandler.obtainMessage(EventHandler.NOTIFY_ON_PROFILE_SERVICE_CONNECTED));
    }

    public void onProfileConnectionError() {
    }

    public void release() {
        if( mProfileServiceProxy!=null)
            mProfileServiceProxy.release();
    }

    @JavascriptInterface
    public String getSystemLocale() {
        String res = mProfileServiceProxy.getSystemLocale();
        log(Log.DEBUG, TAG, Utils.getString("getSystemLocale(), ", res));
        return res;
    }

    @JavascriptInterface
    public void setAccountInfo(String sToken, String sEmail) {
        // Nulls from JavaScript become empty strings, so the listener never receives null.
        String token = (sToken == null) ? "" : sToken;
        String email = (sEmail == null) ? "" : sEmail;
        log(Log.DEBUG, TAG, Utils.getString("setAccountInfo()", ", token is ", token, ", email is ", email));
        mListener.onSetAccountInfo(token, email);
    }

    @JavascriptInterface
    public void pageComplete(String sStatus) {
        // Same null-to-empty rule as setAccountInfo.
        String status = (sStatus == null) ? "" : sStatus;
        log(Log.DEBUG, TAG, Utils.getString("pageComplete(), status = ", status));
        mListener.onPageComplete(status);
    }

    @JavascriptInterface
    public String getDeviceSerialNumber() {
        String res = mProfileServiceProxy.getDeviceSerialNumber();
        log(Log.DEBUG, TAG, Utils.getString("getDeviceSerialNumber(), ", res));
        return res;
    }

    @JavascriptInterface
    public int getChildBirthYear() {
        int res = -1;

        // A positive mProfileID exists only after lazyInitiate found a profile; otherwise the -1
        // default is returned without asking the service.
        if (mProfileID > 0) {
            String sBirthday = mProfileServiceProxy.getProfileBirthdate(mProfileID);
            // Index 0 of the parsed birthdate is used as the year, 1 as the month and 2 as the
            // day; a null parse result leaves -1.
            int[] ia = ProfileInfo.parseBirthdate(sBirthday);
            if (ia != null)
                res = ia[0];
        }

        log(Log.DEBUG, TAG, Utils.getString("getChildBirthYear(), ", res));
        return res;
    }

    @JavascriptInterface
    public int getChildBirthMonth() {
        int res = -1;

        if (mProfileID > 0) {
            // Each birth getter queries and parses the birthdate again, so a page reading year,
            // month and day makes three service calls.
            String sBirthday = mProfileServiceProxy.getProfileBirthdate(mProfileID);
            int[] ia = ProfileInfo.parseBirthdate(sBirthday);
            if (ia != null)
                res = ia[1];
        }

        log(Log.DEBUG, TAG, Utils.getString("getChildBirthMonth(), ", res));
        return res;
    }

    @JavascriptInterface
    public int getChildBirthDay() {
        int res = -1;

        if (mProfileID > 0) {
            String sBirthday = mProfileServiceProxy.getProfileBirthdate(mProfileID);
            int[] ia = ProfileInfo.parseBirthdate(sBirthday);
            if (ia != null)
                res = ia[2];
        }

        log(Log.DEBUG, TAG, Utils.getString("getChildBirthDay(), ", res));
        return res;
    }

    @JavascriptInterface
    public String getChildName() {
        String res = "";

        // Returns the profile's nickname, while getChildRealName returns its name.
        if (mProfileID > 0)
            res = mProfileServiceProxy.getProfileNickname(mProfileID);

        log(Log.DEBUG, TAG, Utils.getString("getChildName(), ", res));
        return res;
    }

    @JavascriptInterface
    public String getChildRealName() {
        String res = "";

        if (mProfileID > 0)
            res = mProfileServiceProxy.getProfileName(mProfileID);

        log(Log.DEBUG, TAG, Utils.getString("getChildRealName(), ", res));
        return res;
    }

    @JavascriptInterface
    public int getChildGender() {
        int res = -1;
        // -1 means no profile was chosen; any other value comes straight from the service.
        if (mProfileID > 0)
            res = mProfileServiceProxy.getProfileGender(mProfileID);
        log(Log.DEBUG, TAG, Utils.getString("getChildGender(), ", res));
        return res;
    }

    @JavascriptInterface
    public int getChildGrade() {
        int res = -1;

        if (mProfileID > 0)
            res = mProfileServiceProxy.getProfileGrade(mProfileID);

        log(Log.DEBUG, TAG, Utils.getString("getChildGrade(), ", res));
        return res;
    }

    @JavascriptInterface
    public String getJsBridgeVersion() {
        log(Log.DEBUG, TAG, Utils.getString("getJsBridgeVersion(), ", mJsBridgeVersion));
        // Empty string if called before the service has connected.
        return mJsBridgeVersion;
    }

    @JavascriptInterface
    public String getParentToken() {
        String res = mProfileServiceProxy.getSessionToken();
        log(Log.DEBUG, TAG, Utils.getString("getParentToken(), ", res));
        return res;
    }

    @JavascriptInterface
    public String getParentEmail() {
        String res = mProfileServiceProxy.getParentEmail();
        log(Log.DEBUG, TAG, Utils.getString("getParentEmail(), ", res));
        return res;
    }

    @JavascriptInterface
    public int getDevCRMId() {
        int res = mProfileServiceProxy.getDevId();
        log(Log.DEBUG, TAG, Utils.getString("getDevCRMId(), ", res));
        return res;
    }

    @JavascriptInterface
    public int getParentCRMId() {
        int res = mProfileServiceProxy.getDevOwnerId();
        log(Log.DEBUG, TAG, Utils.getString("getParentCRMId(), ", res));
        return res;
    }

    @JavascriptInterface
    public String getCurrentBrowserAppName() {
        log(Log.DEBUG, TAG, Utils.getString("getCurrentBrowserAppName(), ", mCurrentBrowserAppName));
        return mCurrentBrowserAppName;
    }

    @JavascriptInterface
    public int getCurrentProfileID() {
        log(Log.DEBUG, TAG, Utils.getString("getCurrentProfileID(), ", mCurrentProfileID));
        // Reports the active id, not mProfileID, so it can be -1 while the child getters still
        // return data for the fallback profile.
        return mCurrentProfileID;
    }

    @JavascriptInterface
    public void goToParentAccountSetup() {
        log(Log.DEBUG, TAG, "goToParentAccountSetup()");
        mListener.onGoToParentAccountSetup();
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        log(Log.DEBUG, TAG, "getDeviceInfo()");
        // Bundles the same six values the individual getters return into one JSON string, saving
        // the page several bridge calls.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("locale", mProfileServiceProxy.getSystemLocale());
            jsonData.put("serialNum", mProfileServiceProxy.getDeviceSerialNumber());
            jsonData.put("parentToken", mProfileServiceProxy.getSessionToken());
            jsonData.put("parentEmail", mProfileServiceProxy.getParentEmail());
            jsonData.put("devCRMId", mProfileServiceProxy.getDevId());
            jsonData.put("parentCRMId", mProfileServiceProxy.getDevOwnerId());
        } catch (JSONException e) {
            // On a JSON error the keys already added are still returned.
            log(Log.ERROR, TAG, e.getMessage());
        }
        return jsonData.toString();
    }

    @JavascriptInterface
    public String getProfileInfo() {
        log(Log.DEBUG, TAG, "getProfileInfo()");
        JSONObject jsonData = new JSONObject();
        int birthYear = -1;
        int birthMonth = -1;
        int birthDay = -1;
        int gender = -1;
        int grade = -1;
        String name = "";
        String nickname = "";

        // Without a chosen profile the defaults above are sent: -1 for numbers, empty strings for
        // names.
        if (mProfileID > 0) {
            int[] ia = ProfileInfo.parseBirthdate(mProfileServiceProxy.getProfileBirthdate(mProfileID));
            if (ia != null) {
                birthYear = ia[0];
                birthMonth = ia[1];
                birthDay = ia[2];
            }
            name = mProfileServiceProxy.getProfileName(mProfileID);
            nickname = mProfileServiceProxy.getProfileNickname(mProfileID);
            gender = mProfileServiceProxy.getProfileGender(mProfileID);
            grade = mProfileServiceProxy.getProfileGrade(mProfileID);
        }

        try {
            jsonData.put("name", name);
            jsonData.put("nickname", nickname);
            jsonData.put("birthYear", birthYear);
            jsonData.put("birthMonth", birthMonth);
            jsonData.put("birthDay", birthDay);
            jsonData.put("gender", gender);
            jsonData.put("grade", grade);
            // The id is the active profile's, which may differ from the profile whose fields were
            // filled in.
            jsonData.put("id", mCurrentProfileID);
        } catch (JSONException e) {
            log(Log.ERROR, TAG, e.getMessage());
        }
        return jsonData.toString();
    }

    @JavascriptInterface
    public void exitOut() {
        log(Log.DEBUG, TAG, "exitOut()");
        mListener.onExitOut();
    }

    private void lazyInitiate() {
        // Runs on the handler's thread after the service connects; it may run again if the service
        // reconnects.
        mCurrentProfileID = mProfileServiceProxy.getActiveProfile();
        mProfileID = mCurrentProfileID;
        if (mProfileID == -1) {
            // no active profile: fall back to the lowest profile id
            List<ProfileInfo> list = mProfileServiceProxy.getAllProfiles();
            if (list != null && list.size() > 0) {
                mProfileID = list.get(0).getProfileId();
                for (ProfileInfo pi : list) {
                    // Keeps the smaller of the running value and each id; for ids 5, 3, 8 the
                    // value goes 5, 3, 3, ending at 3.
                    mProfileID = (pi.getProfileId() > mProfileID) ? mProfileID : pi.getProfileId();
                }
            }
        }

        // The version is read only once; later reconnects keep the first value.
        if (mJsBridgeVersion.length() == 0) {
            try {
                PackageInfo pi = mCX.getPackageManager()
                        .getPackageInfo(mCX.getPackageName(), 0);
                mJsBridgeVersion = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Placeholder version when the package cannot be found, so the field is never left
                // empty after this runs.
                mJsBridgeVersion = "XXXX.XX.XX.XX";
            }
        }
    }

    /**
     * Static nested class holding an explicit reference to its JSInterface rather than an implicit
     * outer-class reference.
     */
    private static class EventHandler extends Handler {
        // message codes
        static final int NOTIFY_ON_PROFILE_SERVICE_CONNECTED = 1;

        private JSInterface mMainCls;

        EventHandler(JSInterface jsInterface) {
            mMainCls = jsInterface;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTIFY_ON_PROFILE_SERVICE_CONNECTED:
                    mMainCls.lazyInitiate();
                    break;
                // Unknown message codes go to the base Handler.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    } /* class: EventHandler */


    // interface JSInterfaceListener
    public interface JSInterfaceListener {
        /**
         * Called from exitOut when the page asks to leave.
         */
        void onExitOut();
        /**
         * Both arguments arrive from setAccountInfo with nulls already replaced by empty strings.
         */
        void onSetAccountInfo(String token, String sAccount);
        void onPageComplete(String sStatus);
        void onGoToParentAccountSetup();
    }

    public static void log(int logLevel, String tag, String message) {
    }

} /* class: JSInterface */
