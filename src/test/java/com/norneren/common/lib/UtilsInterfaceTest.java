/*
 * Checks that UtilsInterface.init gathers the accounts of type com.google, joined with commas in
 * the order they were added, and that it reads the app's version name, expected here as 1.0.
 */
package com.norneren.common.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsInterfaceTest {
    @Test
    public void joinsTheGoogleAccountsAndReadsTheVersionName() {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("a@example.com", "com.google"));
        // An account of another type sits between the two, so the test shows that it is skipped,
        // not merely missing from the ends.
        shadowOf(accounts).addAccount(new Account("other@example.com", "com.other"));
        shadowOf(accounts).addAccount(new Account("b@example.com", "com.google"));
        UtilsInterface.init(app, new Handler());

        assertEquals("a@example.com,b@example.com", UtilsInterface.getAccount());
        assertEquals("1.0", UtilsInterface.getVersionName());
    }
}
