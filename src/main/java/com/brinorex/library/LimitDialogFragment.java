/*
 * Shows a purchase prompt as an alert dialog: OK only closes it, while the other button opens the
 * store listing, first with the market: scheme and, if no app handles that, with a web address.
 * show() adds the fragment through its own transaction.
 */
package com.brinorex.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

// Dialog Fragment
public class LimitDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setIcon(R.drawable.buy)
				.setTitle(R.string.dialog_buy_title)
				.setMessage(R.string.dialog_buy_message)
				.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
							}
						})
				.setNegativeButton(R.string.dialog_market,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								// Call Market
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.poetschiepro")));
								} catch (ActivityNotFoundException anfe) {
									// Reached when no activity can handle the market: intent, so
									// the web listing is opened in whatever app handles http
									// links.
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id=com.poetschiepro")));
								}
							}
						}).create();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// IllegalStateException from the transaction is caught and ignored, so the dialog is
		// simply not shown, e.g. when called after the activity saved its state.
		try {
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commit();
		} catch (IllegalStateException e) {
		}
	}

}
