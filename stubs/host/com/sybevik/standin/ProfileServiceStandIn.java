package com.sybevik.standin;

import com.sybevik.contentprofile.IProfileService;
import com.sybevik.contentprofile.ProfileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Epic device's content profile service, which belongs to the device. Its values
 * come from stubs/data/profile.json; setters are stored in memory.
 */
public class ProfileServiceStandIn extends IProfileService.Stub {
    private final JSONObject device;
    private final JSONArray profiles;

    public ProfileServiceStandIn(File dataFile) throws IOException, JSONException {
        device = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        profiles = device.getJSONArray("profiles");
    }

    private JSONObject profile(int id) {
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.optJSONObject(i);
            if (p != null && p.optInt("id") == id) {
                return p;
            }
        }
        return new JSONObject();
    }

    private void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override public String getCallerId() { return device.optString("callerId", null); }
    @Override public String getSessionToken() { return device.optString("sessionToken", null); }
    @Override public void setSessionToken(String value) { put(device, "sessionToken", value); }
    @Override public String getDeviceSerialNumber() { return device.optString("serial", null); }
    @Override public String getDeviceServiceCode() { return device.optString("serviceCode", null); }
    @Override public int getDeviceProductVariant() { return device.optInt("productVariant", -1); }
    @Override public String getParentEmail() { return device.optString("parentEmail", null); }
    @Override public void setParentEmail(String value) { put(device, "parentEmail", value); }
    @Override public String getParentPin() { return device.optString("parentPin", null); }
    @Override public void setParentPin(String value) { put(device, "parentPin", value); }
    @Override public String getSystemLocale() { return device.optString("locale", null); }
    @Override public void setSystemLocale(String value) { put(device, "locale", value); }
    @Override public String getProductSku() { return device.optString("productSku", null); }
    @Override public int getActiveProfile() { return device.optInt("activeProfile", -1); }
    @Override public int getDevId() { return device.optInt("devId", -1); }
    @Override public void setDevId(int value) { put(device, "devId", value); }
    @Override public int getDevOwnerId() { return device.optInt("devOwnerId", -1); }
    @Override public void setDevOwnerId(int value) { put(device, "devOwnerId", value); }

    @Override
    public List<ProfileInfo> getAllProfiles() {
        List<ProfileInfo> list = new ArrayList<>();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.optJSONObject(i);
            ProfileInfo info = new ProfileInfo(p.optInt("id"));
            info.setNickname(p.optString("nickname", null));
            info.setGender(p.optInt("gender"));
            info.setGrade(p.optInt("grade"));
            info.setBirthdate(p.optString("birthdate", null));
            list.add(info);
        }
        return list;
    }

    @Override public String getProfileName(int id) { return profile(id).optString("name", null); }
    @Override public String getProfileNickname(int id) { return profile(id).optString("nickname", null); }
    @Override public int getProfileGrade(int id) { return profile(id).optInt("grade", -1); }
    @Override public int getProfileGender(int id) { return profile(id).optInt("gender", -1); }
    @Override public String getProfileBirthdate(int id) { return profile(id).optString("birthdate", null); }
    @Override public boolean getLogUploadable(int id) { return profile(id).optBoolean("logUploadable"); }
    @Override public void setLogUploadable(int id, boolean value) { put(profile(id), "logUploadable", value); }
    @Override public String getUploadableLogPath(int id) { return profile(id).optString("logPath", null); }
    @Override public int getUserId(int id) { return profile(id).optInt("userId", -1); }
    @Override public void setUserId(int id, int value) { put(profile(id), "userId", value); }
    @Override public int getUserChildId(int id) { return profile(id).optInt("userChildId", -1); }
    @Override public void setUserChildId(int id, int value) { put(profile(id), "userChildId", value); }

    @Override
    public int getProfilePermission(int id, String permission) {
        JSONObject permissions = profile(id).optJSONObject("permissions");
        return permissions == null ? -1 : permissions.optInt(permission, -1);
    }
}
