package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

/**
 * Schermata di attivazione di un dispositivo non ancora attivato: la apre SplashScreen, e il suo
 * pulsante porta a ChooseRemotePin per la scelta del pin e l'attivazione remota.
 */
public class DeviceActivation extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_activation);
		
		if(Utils.getRealHeight(this)<1024 && Utils.getRealWidth(this)<1024)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void chooseRemotePin(View view) {
		Intent intent = new Intent(this, ChooseRemotePin.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
}
