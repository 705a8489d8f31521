package jp.co.soltavex.chaos.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows the "body" extra of a local notification in a dialog and closes on OK.
 */
public class DialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(getIntent().getStringExtra("body"))
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}
}
