/*
 * Thin wrappers over Context calls: one returns the ConnectivityManager service, and one checks
 * the external-storage write permission for DebugLogBase.init.
 */
package jp.co.galsalia.nv_vpn_sdk.internal;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;

public abstract class SystemServices
{

    public static Object getConnectivityService(Context context)
    {
        return context.getSystemService(ConnectivityManager.class);
    }

    public static int checkWriteExternalStoragePermission(Context context)
    {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
