/*
 * Robolectric tests for the stores Util keeps (credentials, settings, saved configs in
 * ConfigsDatabase and cached JSON replies) and for its input, date, version and install-source
 * checks. Every call goes through the application Context. The logout test shows that these stores
 * are kept apart: logout empties the credentials and leaves the configs, settings and cached
 * replies in place.
 */
package com.fendetro.v2ray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendetro.v2ray.database.ConfigsDatabase;
import com.fendetro.v2ray.model.Config;
import com.fendetro.v2ray.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;

/** The stores and checks that Util offers the app, called with the app's Context. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logoutClearsCredentialsAndKeepsTheRest() {
        assertFalse(Util.isLoggedIn(context));
        Util.setCredential(context, "KEY_USER_EMAIL", "user@mail.example");
        Util.setCredential(context, "KEY_IS_THERE_VALID_SUBSCRIPTION", "true");
        Util.saveConfig(context, "de-1", "{}", "/configs/de-1.json", "Frankfurt", 40);
        Util.setSetting(context, "theme", "dark");
        Util.saveJsonResponse(context, "servers", "[]");
        assertTrue(Util.isLoggedIn(context));
        assertEquals("user@mail.example", Util.getMyEmail(context));

        Util.logout(context);

        assertFalse(Util.isLoggedIn(context));
        assertEquals("false", Util.getCredential(context, "KEY_IS_THERE_VALID_SUBSCRIPTION", "false"));
        // The config, setting and cached reply saved before logout are all still there, so logout
        // clears credentials only.
        assertEquals(1, Util.getConfigs(context).size());
        assertEquals("dark", Util.getSetting(context, "theme", "light"));
        assertEquals("[]", Util.getLastJsonResponse(context, "servers"));
    }

    @Test
    public void loginInputIsChecked() {
        // A one-letter string passes and pure whitespace fails, so isEmailValid rejects blank
        // input but does not require an @.
        assertTrue(Util.isEmailValid("a"));
        assertFalse(Util.isEmailValid(" \t "));
        // A single space passes while the empty string fails, so blank input is treated
        // differently here than in isEmailValid.
        assertTrue(Util.isPasswordValid(" "));
        assertFalse(Util.isPasswordValid(""));
    }

    @Test
    public void credentialsAreKept() {
        assertEquals("none", Util.getCredential(context, "KEY_USER_PHONE", "none"));
        Util.setCredential(context, "KEY_USER_PHONE", "555");
        // The second set overwrites the first instead of adding a second value.
        Util.setCredential(context, "KEY_USER_PHONE", "556");
        assertEquals("556", Util.getCredential(context, "KEY_USER_PHONE", "none"));
        Util.deleteAllCredentials(context);
        // After deleteAllCredentials the key is gone, so the read falls back to the default again.
        assertEquals("none", Util.getCredential(context, "KEY_USER_PHONE", "none"));
    }

    @Test
    public void settingsAreKept() {
        assertEquals("0", Util.getSetting(context, "KEY_OPEN_COUNT", "0"));
        Util.setSetting(context, "KEY_OPEN_COUNT", "1");
        Util.setSetting(context, "KEY_OPEN_COUNT", "2");
        assertEquals("2", Util.getSetting(context, "KEY_OPEN_COUNT", "0"));
    }

    @Test
    public void configsAreKept() {
        Util.saveConfig(context, "de-1", "{}", "/configs/de-1.json", "Frankfurt", 40);
        Util.saveConfig(context, "us-1", "{}", "/configs/us-1.json", "Dallas", 90);
        // Saving under an existing name replaces the JSON, server name and ping together rather
        // than adding a second config.
        Util.saveConfig(context, "de-1", "{\"v\":2}", "/configs/de-1.json", "Berlin", 30);

        Config config = Util.getConfig(context, "de-1", null);
        assertEquals("{\"v\":2}", config.configJson);
        assertEquals("/configs/de-1.json", config.configFilePath);
        assertEquals("Berlin", config.serverName);
        assertEquals(30, config.pingedTime);
        Config missing = new Config("", "", "", "", 0);
        // assertSame shows that getConfig returns the passed default object itself when no config
        // has that name.
        assertSame(missing, Util.getConfig(context, "fr-1", missing));

        // After the overwrite, de-1 holds pingedTime 30 and us-1 holds 90; deleting with 30 leaves
        // only us-1.
        Util.deleteConfig(context, 30);
        List<Config> configs = Util.getConfigs(context);
        assertEquals(1, configs.size());
        assertEquals("us-1", configs.get(0).name);

        ConfigsDatabase database = new ConfigsDatabase(context);
        // The database has to be opened before it is used and closed afterwards; open() reports
        // success as DB_OPEN_SUCCESSFUL.
        assertEquals(ConfigsDatabase.DB_OPEN_SUCCESSFUL, database.open());
        database.deleteAllConfigs();
        database.close();
        assertTrue(Util.getConfigs(context).isEmpty());
    }

    @Test
    public void jsonResponsesAreCached() {
        assertFalse(Util.hasEverReceivedResponse(context, "servers"));
        Util.saveJsonResponse(context, "servers", "[1]");
        // Repeated saves under one key keep only the newest body.
        Util.saveJsonResponse(context, "servers", "[1,2]");
        assertEquals("[1,2]", Util.getLastJsonResponse(context, "servers"));
        assertTrue(Util.hasEverReceivedResponse(context, "servers"));
        Util.deleteAllCachedResponses(context);
        // Once the cache is cleared, the lookup gives null, not an empty string.
        assertNull(Util.getLastJsonResponse(context, "servers"));
    }

    @Test
    public void versionAndInstallSourceAreTold() {
        assertEquals(1, Util.getAppVersionCode(context));
        assertEquals("1.0", Util.getAppVersionName(context));
        assertFalse(Util.wasInstalledFromPlayStore(context));
        // Setting com.android.vending, the Play Store's package, as the installer turns
        // wasInstalledFromPlayStore true.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        assertTrue(Util.wasInstalledFromPlayStore(context));
    }

    @Test
    public void onlyLaterDaysAreInFuture() {
        assertTrue(Util.isInFuture(LocalDate.now().plusDays(1).toString()));
        assertFalse(Util.isInFuture(Util.getTodayDate()));
        // Text that is not a date gives false rather than throwing, just as today does.
        assertFalse(Util.isInFuture("next week"));
    }
}
