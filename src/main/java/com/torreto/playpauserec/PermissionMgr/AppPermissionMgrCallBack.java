/*
 * Receives the permission outcome: the first refused permission's name, or a full grant.
 */
package com.torreto.playpauserec.PermissionMgr;

public interface AppPermissionMgrCallBack
{
    void OnPermissionDeclined(String strPermissionName);
    void OnAllPermissionsGranted();
}
