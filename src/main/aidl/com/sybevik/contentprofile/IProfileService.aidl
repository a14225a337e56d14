package com.sybevik.contentprofile;

import com.sybevik.contentprofile.ProfileInfo;

/**
 * The device's content profile service, as ProfileServiceProxy calls it.
 */
interface IProfileService {
    String getCallerId();
    String getSessionToken();
    void setSessionToken(String sessionToken);
    String getDeviceSerialNumber();
    String getDeviceServiceCode();
    int getDeviceProductVariant();
    String getParentEmail();
    void setParentEmail(String parentEmail);
    String getParentPin();
    void setParentPin(String parentPin);
    String getSystemLocale();
    void setSystemLocale(String locale);
    String getProductSku();
    List<ProfileInfo> getAllProfiles();
    int getActiveProfile();
    String getProfileName(int id);
    String getProfileNickname(int id);
    int getProfileGrade(int id);
    int getProfileGender(int id);
    String getProfileBirthdate(int id);
    boolean getLogUploadable(int id);
    void setLogUploadable(int id, boolean uploadable);
    String getUploadableLogPath(int id);
    int getUserId(int id);
    void setUserId(int id, int value);
    int getUserChildId(int id);
    void setUserChildId(int id, int value);
    int getDevId();
    void setDevId(int value);
    int getDevOwnerId();
    void setDevOwnerId(int value);
    int getProfilePermission(int id, String permission);
}
