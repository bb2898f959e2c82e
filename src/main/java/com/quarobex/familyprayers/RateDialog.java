/*
 * Builds a dialog with no title from the rate_dialog layout and wires its three buttons to
 * onClick. A tap closes the dialog before the choice is reported to the host activity.
 */
package com.quarobex.familyprayers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Asks for a rating on exit; each button closes the dialog and hands its code to
 * MainActivity.getResultFromRateDialog: 1 rate now, 2 later, 3 never.
 */
public class RateDialog extends DialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The no-title feature has to be requested before the dialog's content is set, which is
		// why it comes before the layout is inflated and returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.rate_dialog, null);
		v.findViewById(R.id.btnRateNow).setOnClickListener(this);
		v.findViewById(R.id.btnRateLater).setOnClickListener(this);
		v.findViewById(R.id.btnRateNever).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		this.dismiss();
		// The cast holds only while MainActivity is the activity that shows this dialog; any other
		// host throws ClassCastException on the first tap.
		MainActivity host = (MainActivity) getActivity();
		switch (v.getId()) {
		case R.id.btnRateNow:
			host.getResultFromRateDialog(1);
			break;
		case R.id.btnRateLater:
			host.getResultFromRateDialog(2);
			break;
		case R.id.btnRateNever:
			host.getResultFromRateDialog(3);
			break;
		}
	}
}
