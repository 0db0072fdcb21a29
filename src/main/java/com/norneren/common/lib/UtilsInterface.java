/*
 * Static helpers that read the device's Google account names and the app's version name through a
 * Context stored by init, so init must run before either getter; the Handler passed to init is not
 * kept.
 */
package com.norneren.common.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

public class UtilsInterface {
  private static Context _context;

  public static void init(Context context, Handler handler) {
    _context = context;
  }

  public static String getAccount() {
    // Only accounts of type "com.google" are read, and their names are joined into one
    // comma-separated string.
    Account[] acs = AccountManager.get(_context).getAccountsByType("com.google");
    String[] ac_str = new String[acs.length];

    for (int i = 0; i < acs.length; i++) {
      ac_str[i] = acs[i].name;
    }
    return StringUtils.join(ac_str, ",");
  }

  public static String getVersionName() {
    // This default is returned only when the package lookup throws NameNotFoundException.
    String versionName = "1.0.0";
    PackageManager pm = _context.getPackageManager();
    try {
      versionName = pm.getPackageInfo(_context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // keep the default version name
    }
    return versionName;
  }
}
