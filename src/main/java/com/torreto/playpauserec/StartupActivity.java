/*
 * Entry screen that asks for the app's permissions through AppPermissionMgr and moves on once they
 * are answered. When the manager reports that all are granted, it opens MainActivity and closes
 * itself; when one is declined, it shows a toast naming it and closes.
 */
package com.torreto.playpauserec;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.torreto.playpauserec.PermissionMgr.AppPermissionMgr;
import com.torreto.playpauserec.PermissionMgr.AppPermissionMgrActivity;

public class StartupActivity extends AppPermissionMgrActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is applied before setContentView so the layout is inflated with it.
		setTheme(R.style.AppTheme);
		setContentView(R.layout.startup);

		super.onCreate(savedInstanceState);
		AppPermissionMgr.Instance().RequestAccess(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		AppPermissionMgr.Instance().HandleResult(requestCode, permissions, grantResults);
	}

	@Override
	public void OnAllPermissionsGranted() {
		Intent myIntent;
		myIntent  = new Intent(this, MainActivity.class);
		this.finish();
		startActivity(myIntent);
	}

	@Override
	public void OnPermissionDeclined(String pPermission) {
		Toast.makeText(getApplicationContext(), pPermission + " is needed for the app to function!",Toast.LENGTH_SHORT).show();
		this.finish();
	}
	
}
