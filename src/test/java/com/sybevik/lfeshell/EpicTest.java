/*
 * Checks the webcall bridge an Epic device exposes: the parent account setup URL, the one-time
 * reset when the parent email changes, and the answers about the active profile. webcall() waits
 * until the profile service reports connected before fetching the interface, so no bridge call
 * runs earlier.
 */
package com.sybevik.lfeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.taltario.webcallservice.ProfileServiceProxy;

import org.junit.Test;

public class EpicTest extends AppTestBase {
    @Override
    protected boolean epic() {
        // Turns on the Epic device setup in AppTestBase.
        return true;
    }

    private EPICJsInterface webcall() {
        waitFor(() -> app.getProfileServiceConnected());
        return (EPICJsInterface) web().getJavascriptInterface("webcall");
    }

    @Test
    public void parentAccountSetupLoadsTheLandingPageWithTheDeviceValues() {
        launch();
        webcall().goToParentAccountSetup();
        // With a condition that is already true, waitFor only idles the main looper once, which
        // runs the posted load before the URL is read.
        waitFor(() -> true);
        // The landing URL carries the device's values: locale, session, serial, CRM ids, the email
        // URL-encoded (@ becomes %40), caller id, device type and model.
        assertEquals(server.url("LALanding") + "?UPCLocale=en_US&UPCInstallLocale=en_US"
                + "&UPCServiceSession=epic-device-token&UPCDevice=EP12345678058A1234&devCRMId=5001&parentCRMId=7001"
                + "&emailAddress=parent%40example.com&UPCCallerId=EPIC-CALLER-01&UPCDeviceType=EPIC&UPCModel=3",
                web().getLastLoadedUrl());
    }

    @Test
    public void aNewParentEmailResetsTheAppOnce() {
        launch();
        String host = server.baseUrl();
        // Cookies are cleared first, so the CloudFront cookie seen next can only come from
        // setAccountInfo.
        CookieManager.getInstance().removeAllCookies(null);
        webcall().setAccountInfo("epic-device-token", "parent@example.com");
        waitFor(() -> String.valueOf(CookieManager.getInstance().getCookie(host)).contains("CloudFront-Signature"));
        assertEquals("epic-device-token", app.getSession());

        ProfileServiceProxy profile = app.getProfileService();
        // An empty parent email does not count as a new parent, but a different address does. That
        // reset clears the cookies and the saved session and returns the state to SERVICES_READY.
        // The next check returns false, so the reset happens once.
        profile.setParentEmail("");
        assertFalse(app.checkForNewParent());
        profile.setParentEmail("new.parent@example.com");
        assertTrue(app.checkForNewParent());
        waitFor(() -> CookieManager.getInstance().getCookie(host) == null);
        assertNull(app.getSavedSession());
        assertEquals(LfeApplication.State.SERVICES_READY, app.getState());
        assertFalse(app.checkForNewParent());
    }

    @Test
    public void theEpicBridgeAnswersFromTheActiveProfile() {
        launch();
        assertEquals("{\"name\":\"Ada Lovelace\",\"nickname\":\"Ada\",\"birthYear\":2017,\"birthMonth\":4,"
                + "\"birthDay\":12,\"gender\":1,\"grade\":2,\"id\":1}", webcall().getProfileInfo());
        assertEquals(1, webcall().getChildGender());
    }
}
