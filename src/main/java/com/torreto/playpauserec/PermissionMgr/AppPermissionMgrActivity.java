/*
 * Abstract base activity that can be handed to the permission manager as its callback; subclasses
 * supply both callback methods.
 */
package com.torreto.playpauserec.PermissionMgr;

import android.app.Activity;
import android.os.Bundle;

public abstract class AppPermissionMgrActivity extends Activity implements AppPermissionMgrCallBack
{
    public AppPermissionMgrActivity()
    {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
