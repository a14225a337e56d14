/*
 * Binds to a separately packaged profile service over Android IPC and wraps each call of its
 * remote interface in a connection check and a RemoteException guard. The constructor starts the
 * bind, and the ServiceConnection callback stores the binder proxy in mIProfileService and then
 * tells the listener. Until that happens, after a disconnect, or after release(), every getter
 * returns a fixed default and every setter does nothing. Binding is asynchronous, so values read
 * before onProfileServiceConnected are defaults. Remote failures are only logged, never thrown to
 * callers, so a default cannot be told apart from a stored value that happens to be equal to it.
 */
package com.taltario.webcallservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sybevik.contentprofile.IProfileService;
import com.sybevik.contentprofile.ProfileInfo;

import java.util.List;

public class ProfileServiceProxy {
    /**
     * Resolves to "ProfileServiceProxy" and tags every log line this class writes.
     */
    private static final String TAG = ProfileServiceProxy.class.getSimpleName();

    /**
     * The same context is used for both bindService and unbindService, which Android needs in
     * order to match the binding.
     */
    private Context mCX;
    /**
     * Receives the connect callback and the bind-refused callback, but is not told about later
     * disconnects.
     */
    private ProfileServiceProxyListener mListener;
	/**
	 * Non-null only between onServiceConnected and a disconnect or release(), and every wrapper
	 * method checks it before calling.
	 */
	protected IProfileService mIProfileService;
    /**
     * True once bindService has accepted the request, and false again only after release()
     * unbinds. A service disconnect leaves it true, because the binding itself stays registered.
     */
    private boolean mBound;

    /**
     * onProfileServiceConnected runs each time a usable proxy arrives, which can happen again
     * after the service restarts while still bound. onProfileConnectionError runs only when the
     * initial bind request is refused.
     */
    public static interface ProfileServiceProxyListener {
        public void onProfileServiceConnected();
        public void onProfileConnectionError();
    }

    /**
     * Binds by explicit package and class name, and BIND_AUTO_CREATE lets the system create the
     * service if it is not running. A refused bind calls onProfileConnectionError before this
     * constructor returns, so the caller's variable holding the new proxy is still unassigned
     * inside that callback.
     */
    public ProfileServiceProxy(Context cx,
            ProfileServiceProxyListener listener) {
        mCX       = cx;
        mListener = listener;

        Intent i = new Intent();
        i.setClassName("com.sybevik.contentprofile", "com.sybevik.contentprofile.ProfileService");
        // A true result only means the request was accepted, and the connection itself arrives
        // later through mServiceConnection.
        mBound = mCX.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            log(android.util.Log.ERROR, TAG, "!!!bindService() FAILED!!!\n");
            mListener.onProfileConnectionError();
        }
    }

    /**
     * Routes every message of this class through Log.println at a caller-chosen priority such as
     * Log.ERROR.
     */
    public static void log(int priority, String tag, String message) {
        android.util.Log.println(priority, tag, message);
    }

    /**
     * Unbinds once, connected or not, so repeated calls are harmless. Afterwards every getter
     * returns its default.
     */
    public void release() {
        if (mBound) {
            mCX.unbindService(mServiceConnection);
            mBound = false;
        }
        mIProfileService = null;
    }

    /**
     * Field initializers run before the constructor body, so this instance already exists when the
     * constructor passes it to bindService. Keeping it in a field also lets release() hand the
     * same object to unbindService.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // A null binder leaves the proxy unset and skips the listener, so the owner never
            // hears of a connection.
            if (service == null) {
                return;
            }

            // asInterface returns either a direct object or an IPC proxy, depending on whether the
            // binder lives in this process.
            mIProfileService = IProfileService.Stub.asInterface(service);
            if(mIProfileService == null) {
                return;
            }

            mListener.onProfileServiceConnected();
        }

        // The binding stays registered here, so the system may call onServiceConnected again
        // later. Clearing the field makes every wrapper fall back to its default in the meantime,
        // and the listener is not notified.
        public void onServiceDisconnected(ComponentName name) {
            log(android.util.Log.ERROR, TAG,
                "onServiceDisconnected: Service has unexpectedly disconnected");
            mIProfileService = null;
        }
    };

    /**
     * String getters share one pattern. The value starts as "", is replaced by the remote result,
     * is reset to "" on RemoteException, and a null remote result becomes "" at the end. Callers
     * therefore never receive null: when disconnected the result is "", and when the remote side
     * returns null it is also "".
     */
    public String getCallerId() {
        String callerId = "";
        if(mIProfileService != null) {
            try {
                callerId = mIProfileService.getCallerId();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage()); //$NON-NLS-1$
                callerId = "";
            }
        }
        return callerId != null ? callerId : "";
    }

    public String getSessionToken() {
        String sessionToken = "";
        if(mIProfileService != null) {
            try {
                sessionToken = mIProfileService.getSessionToken();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
                sessionToken = "";
            }
        }
        return sessionToken != null ? sessionToken : "";
    }

    /**
     * Setters share one pattern. The value is forwarded only while connected, and otherwise it is
     * silently dropped. On a RemoteException it is dropped with only a log line, and the caller
     * gets no sign either way.
     */
    public void setSessionToken(String sessionToken) {
        if(mIProfileService != null) {
            try {
                mIProfileService.setSessionToken(sessionToken);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    public String getDeviceSerialNumber() {
        String sn = "";
        if(mIProfileService != null) {
            try {
                sn = mIProfileService.getDeviceSerialNumber();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
                sn = "";
            }
        }
        return sn != null ? sn : "";
    }

    public String getDevServiceCode() {
        String devServiceCode = "";
        if(mIProfileService != null) {
            try {
                devServiceCode = mIProfileService.getDeviceServiceCode();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
                devServiceCode = "";
            }
        }
        return devServiceCode != null ? devServiceCode : "";
    }


    /**
     * Int getters start at -1, and only a remote call that returns normally overwrites it. The
     * catch does not reset the value, because a throwing call never assigned it, so the result
     * stays -1. Example: when not connected the result is -1, the same as a remote answer of -1.
     */
    public int getDeviceProductVariant() {
        int productVariant = -1;

        if(mIProfileService != null) {
            try {
                productVariant = mIProfileService.getDeviceProductVariant();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }

        return productVariant;

    }

    public String getParentEmail() {
        String email = "";
        if(mIProfileService != null) {
            try {
                email = mIProfileService.getParentEmail();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
                email = "";
            }
        }
        return email != null ? email : "";
    }

    public void setParentEmail(String parentEmail) {
        if(mIProfileService != null) {
            try {
                mIProfileService.setParentEmail(parentEmail);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    public String getParentPin() {
        String parentPin = "";
        if(mIProfileService != null) {
            try {
                parentPin = mIProfileService.getParentPin();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
                parentPin = "";
            }
        }
        return parentPin != null ? parentPin : "";
    }

    public void setParentPin(String parentPin) {
        if(mIProfileService != null) {
            try {
                mIProfileService.setParentPin(parentPin);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    public String getSystemLocale() {
        String locale = "";
        if(mIProfileService != null) {
            try {
                locale = mIProfileService.getSystemLocale();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
                locale = "";
            }
        }
        return locale != null ? locale : "";
    }

    public void setSystemLocale(String locale) {
        if(mIProfileService != null) {
            try {
                mIProfileService.setSystemLocale(locale);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    public String getProductSku() {
        String productSku = "";
        if(mIProfileService != null) {
            try {
                productSku = mIProfileService.getProductSku();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
                productSku = "";
            }
        }
        return productSku != null ? productSku : "";
    }

    /**
     * Unlike the other getters, this returns null rather than an empty list when disconnected or
     * when the call throws, so callers must null-check the result.
     */
    public List<ProfileInfo> getAllProfiles() {

        List<ProfileInfo> profiles = null;

        if(mIProfileService != null) {
            try {
                profiles = mIProfileService.getAllProfiles();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
        return profiles;
    }

    /**
     * Defaults to 0, not -1, so without a connection it reports index 0 as active, which looks
     * like a real first profile.
     */
    public int getActiveProfile() {
        int index = 0;
        if(mIProfileService != null) {
            try {
                index = mIProfileService.getActiveProfile();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
        return index;
    }

    /**
     * The id is forwarded unchanged, and nothing here checks its range.
     */
    public String getProfileName(int id) {
        String name = "";

        if(mIProfileService != null) {
            try {
                name = mIProfileService.getProfileName(id);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
                name = "";
            }
        }
        return name != null ? name : "";
    }

    public String getProfileNickname(int id) {
        String nickname = "";

        if(mIProfileService != null) {
            try {
                nickname = mIProfileService.getProfileNickname(id);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
                nickname = "";
            }
        }
        return nickname != null ? nickname : "";
    }

    /**
     * Same -1 default as the other int getters, whether the proxy is missing or the call throws.
     */
    public int getProfileGrade(int id) {

        int grade = -1;

        if(mIProfileService != null) {
            try {
                grade = mIProfileService.getProfileGrade(id);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }

        }
        return   grade;
    }

    public int getProfileGender(int id) {

        int gender = -1;

        if(mIProfileService != null) {
            try {
                gender = mIProfileService.getProfileGender(id);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }

        }
        return   gender;

    }

    public String getProfileBirthdate(int id) {
        String birthdate = "";

        if(mIProfileService != null) {
            try {
                birthdate = mIProfileService.getProfileBirthdate(id);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
                birthdate = "";
            }
        }
        return birthdate != null ? birthdate : "";
    }

    /**
     * Falls back to false when disconnected or when the call throws.
     */
    public boolean getLogUploadable(int id) {


        boolean uploadable = false;
        if(mIProfileService != null) {
            try {
                uploadable = mIProfileService.getLogUploadable(id);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
        return uploadable;
    }

    public void setLogUploadable(int id, boolean uploadable) {

        if(mIProfileService != null) {
            try {
                mIProfileService.setLogUploadable(id, uploadable);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    public String getUploadableLogPath(int id) {
        String path = "";
        if(mIProfileService != null) {
            try {
                path = mIProfileService.getUploadableLogPath(id);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
                path = "";
            }
        }
        return path != null ? path : "";

    }

    /**
     * Returns -1 when not connected or on RemoteException, with the id passed through unchecked.
     */
    public int getUserId(int id) {
        int userId = -1;
        if(mIProfileService != null) {
            try {
                userId = mIProfileService.getUserId(id);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
        return userId;

    }

    /**
     * The id selects the profile and the value is what gets stored. Both are forwarded unchanged
     * and silently dropped when no proxy is held.
     */
    public void setUserId(int id, int value) {

        if(mIProfileService != null) {
            try {
                mIProfileService.setUserId(id, value);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    public int getUserChildId(int id) {
        int userChildId = -1;
        if(mIProfileService != null) {
            try {
                userChildId = mIProfileService.getUserChildId(id);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
        return userChildId;
    }

    public void setUserChildId(int id, int value) {

        if(mIProfileService != null) {
            try {
                mIProfileService.setUserChildId(id, value);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    public int getDevId() {
        int devId = -1;
        if(mIProfileService != null) {
            try {
                devId = mIProfileService.getDevId();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
        return devId;
    }

    public void setDevId(int value) {

        if(mIProfileService != null) {
            try {
                mIProfileService.setDevId(value);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    public int getDevOwnerId() {
        int devOwnerId = -1;

        if(mIProfileService != null) {
            try {
                devOwnerId = mIProfileService.getDevOwnerId();
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
        return devOwnerId;
    }

    public void setDevOwnerId(int value) {
        if(mIProfileService != null) {
            try {
                mIProfileService.setDevOwnerId(value);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    /**
     * The permission string is forwarded as given, and -1 comes back when not connected or when
     * the call throws.
     */
    public int getProfilePermission(int id, String permission) {
        int storedPermission = -1;
        if(mIProfileService != null) {
            try {
                storedPermission = mIProfileService.getProfilePermission(id, permission);
            } catch(RemoteException e) {
                log(android.util.Log.ERROR, TAG, e.getMessage());
            }
        }
        return storedPermission;
    }

}
