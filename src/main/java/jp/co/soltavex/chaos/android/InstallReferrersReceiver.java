/*
 * Passes each broadcast it receives to two SDK install receivers in turn, first the ad one and
 * then the free-coins one.
 */
package jp.co.soltavex.chaos.android;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import jp.appAdForce.android.InstallReceiver;
import jp.naver.line.freecoins.sdk.LineFreeCoinsReceiver;

// receiver class
public class InstallReferrersReceiver extends BroadcastReceiver {

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void apiChk() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog()
				.build());
	}

	/**
	 * Each receiver runs in its own try block, so an exception from the first still lets the
	 * second run.
	 */
	@Override
	public void onReceive(Context _context, Intent _intent) {
		// StrictMode violations are only logged, not fatal.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) apiChk();
		//呼び出し
		try{
			InstallReceiver appreceiver = new InstallReceiver();
			appreceiver.onReceive(_context,_intent);
		}catch(Exception e){ 
			e.printStackTrace();	
		} 
	try{
			LineFreeCoinsReceiver linereceiver = new LineFreeCoinsReceiver();
			linereceiver.onReceive(_context,_intent);
		}catch(Exception e){ 
			e.printStackTrace();	
		} 
	}
}
// end of receiver class
