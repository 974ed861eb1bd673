/*
 * Spinner listener that keeps the chosen item's text in option and, once change is nonzero, opens
 * ElencoUtenti with that text and the position passed as string extras.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

//Listener per i click sugli item
public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
	public String option = "Mostra tutti i Cloud Server";
	public Activity activity;
	/**
	 * While this stays 0, selections are only recorded and no screen is opened.
	 */
	public int change;

	public CustomOnItemSelectedListener(Activity act) {
		activity = act;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		option = parent.getItemAtPosition(pos).toString();
		if (!(change == 0))
		{
			Intent intent = new Intent(activity, ElencoUtenti.class);
			intent.putExtra("option", option);
			intent.putExtra("pos", String.valueOf(pos));
			activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
