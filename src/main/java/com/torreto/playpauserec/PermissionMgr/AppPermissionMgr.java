/*
 * A single shared instance checks a fixed list of Android permissions, records each one's granted
 * state in a map, asks the system for the missing ones and reports back through a weakly held
 * callback. RequestAccess must run first: it fills the map, stores the activity as the callback,
 * and either requests the missing permissions or reports a full grant at once. The system's answer
 * goes to HandleResult, which marks granted entries and reports either the first refusal or a full
 * grant.
 */
package com.torreto.playpauserec.PermissionMgr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AppPermissionMgr
{
    /* making the permission singleton*/
    private static AppPermissionMgr mInstance = new AppPermissionMgr();

    /**
     * Tags the request so HandleResult can ignore results from other permission requests.
     */
    private final int PERM_REQUEST_CODE = 100;

    //change the callback; held weakly, so this singleton keeps no finished activity alive
    private WeakReference<AppPermissionMgrCallBack>  appMgrCallback = null;

    static public AppPermissionMgr Instance()
    {
        return mInstance;
    }

    public AppPermissionMgr()
    {
    }

    private String [] strPermissions = { Manifest.permission.RECORD_AUDIO,
                                         Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                         Manifest.permission.READ_PHONE_STATE,
                                         Manifest.permission.READ_EXTERNAL_STORAGE,
                                         Manifest.permission.ACCESS_NETWORK_STATE,
                                         Manifest.permission.INTERNET

                                          };

    /**
     * Maps each permission name to its granted state; empty until RequestAccess runs.
     */
    HashMap<String, Boolean> permissionStatus = new HashMap<>();
    /**
     * Once true it stays true, and IsPermissionGranted then returns true without reading the map.
     */
    private boolean bCachedStatus = false;

    /**
     * True when no map entry is false; an empty map, before any RequestAccess, also counts as
     * granted and is cached.
     */
    public boolean IsPermissionGranted()
    {
        if (false == bCachedStatus)
        {
            boolean bTotalPermission = true;


            Iterator<Boolean> itrRange = permissionStatus.values().iterator();

            while (itrRange.hasNext())
            {
                Boolean bItem = itrRange.next();

                if (bItem == Boolean.FALSE)
                {
                    bTotalPermission = false;
                    break;
                }
            }

            // only a fully granted state is cached
            if (bTotalPermission)
            {
                bCachedStatus = true;
            }

            return bTotalPermission;
        }
        else
        {
            return true;
        }
    }

    public void RequestAccess(AppPermissionMgrActivity pActivity)
    {
        List<String> permissionsNeeded = new ArrayList<String>();

        appMgrCallback = new WeakReference<AppPermissionMgrCallBack>(pActivity);  //change the callback object, this allows us to switch between activities

        for (int iter = 0; iter < strPermissions.length; iter++)
        {
            if (ContextCompat.checkSelfPermission(pActivity, strPermissions[iter]) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsNeeded.add(strPermissions[iter]);

                permissionStatus.put(strPermissions[iter], Boolean.FALSE);
            }
            else
            {
                permissionStatus.put(strPermissions[iter], Boolean.TRUE);
            }
        }

        String [] permNeededArray = permissionsNeeded.toArray(new String[permissionsNeeded.size() ]);

        // Example: if only RECORD_AUDIO is missing, the array holds that one name and the system
        // prompts for it; with nothing missing the callback fires at once.
        if (permissionsNeeded.size() > 0)
        {
            ActivityCompat.requestPermissions(pActivity, permNeededArray, PERM_REQUEST_CODE);
        }
        else
        {
            appMgrCallback.get().OnAllPermissionsGranted(); //all permissions already here
        }

    }


    public void HandleResult(int requestCode, String[] permissions, int[] grantResults)
    {
        //sanity check
        if (requestCode != PERM_REQUEST_CODE)
        {
            return;
        }

        //since the code below could blow up lets do this check
        int permLength = permissions.length;
        int grantResLength = grantResults.length;
        int permIter;

        int grantIter;

        // Walks both arrays in step and stops at the shorter one, so any names past the end of a
        // short result array stay untouched.
        for (permIter = 0, grantIter = 0;
             (permIter < permLength) && (grantIter < grantResLength);
             permIter++, grantIter++)
        {
            if (grantResults[grantIter] != PackageManager.PERMISSION_GRANTED)
            {
                appMgrCallback.get().OnPermissionDeclined(permissions[permIter]);
                // Only the first refusal is reported; later results are not read, and their
                // entries keep the state RequestAccess gave them.
                break;
            }
            else
            {
                permissionStatus.put(permissions[permIter], Boolean.TRUE);
            }
        }

        // Example: results granted then denied mark the first entry true, report the second and
        // leave it false, so no full-grant callback follows.
        if (IsPermissionGranted())
        {
            appMgrCallback.get().OnAllPermissionsGranted();
        }
    }

}
