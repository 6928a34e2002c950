/*
 * Shows the app's alert dialogs and connects their buttons to feedback interfaces; each dialog
 * uses the launcher icon and the app name as its title. Every constructor stores its dialog type,
 * message and AlertDialog in static fields, so only the most recently built dialog is tracked,
 * across all instances and subclasses. closeIfShowing can write that type's ordinal and message to
 * the default SharedPreferences. A later reshowIfWasClosed reads them back, rebuilds a plain OK
 * dialog and clears the flag. Subclasses for file, waypoint, picker and map download dialogs pass
 * through the first constructor, which then skips building so they can create their own dialog.
 */
package de.obretra.eurobike.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.obretra.eurobike.R;
import de.obretra.eurobike.interfaces.DialogFeedback;
import de.obretra.eurobike.interfaces.OutOfBoundsDialogFeedback;
import de.obretra.eurobike.interfaces.TargetReachedFeedback;

public class GlobalDialogFactory {
	
	/**
	 * Values are stored by ordinal in closeIfShowing and read back by index in reshowIfWasClosed,
	 * so inserting or reordering constants changes which type a stored number maps to.
	 */
	public static enum DialogTypes {
		
		MESSAGE_WITH_OK_BUTTON,
		STOP_SESSION,
		BACK_PRESSED,
		MAPFILESELECTION,
		WAYPOINTSELECTION,
		FILEPICKER,
		OUTOFBOUNDSMAP,
		WAYPOINT_OUT_OF_MAP,
		TARGET_REACHED,
		EXPLAIN_PEDALO,
		CONFIRM_DELETION,
		WITH_OK_AND_CANCEL_FEEDBACK,
		MAP_DOWNLOAD
		
	}
	
	private final static String TAG = "GlobalDialogFactory";
	
	
	/**
	 * Only the OK button of the single-message dialog reads this, at click time, so a setFeedback
	 * call after construction still takes effect.
	 */
	private DialogFeedback mFeedback;
	
	/**
	 * Shared by every dialog: each constructor overwrites it, so isShowing and closeIfShowing only
	 * ever see the last dialog created.
	 */
	protected static AlertDialog currentAlert;
	
	protected Activity act;
	
	protected static DialogTypes type;
	
	protected static String instanceString;
	
	public static boolean isShowing(){
		return (currentAlert == null) ? false : currentAlert.isShowing();
	}
	
	/**
	 * closes the dialog factory if open
	 * @param save whether to persist the dialog state so it can be reshown
	 */
	public static void closeIfShowing(final Context c, final boolean save){
		// Nothing is written when no dialog is visible, so a state saved earlier stays as it was.
		if(currentAlert !=null && currentAlert.isShowing()){
			try {
				currentAlert.dismiss();
				currentAlert = null;
				if(save){
					SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(c);
					SharedPreferences.Editor edit = s.edit();
					// Stored as an ordinal; MAP_DOWNLOAD, the thirteenth constant, is written as
					// 12.
					edit.putInt("actualType", type.ordinal());
					edit.putBoolean("wasClosed", true);
					// A null message skips the write, leaving whatever instanceString was stored
					// before, which reshowIfWasClosed would read back.
					if(instanceString != null){
						edit.putString("instanceString", instanceString);
					}
					edit.apply();
				}
			} catch (Exception e) {
				Log.e(TAG, "error closing GDF");
			}
		}
		
	}
	
	
	public static boolean reshowIfWasClosed(final Activity act){
		boolean wasClosed = PreferenceManager.getDefaultSharedPreferences(act.getBaseContext()).getBoolean("wasClosed", false);
		if(wasClosed){
			// -1 marks a missing entry; only a stored ordinal leads to a rebuilt dialog.
			int typeNumber  = PreferenceManager.getDefaultSharedPreferences(act.getBaseContext()).getInt("actualType", -1);
			instanceString = PreferenceManager.getDefaultSharedPreferences(act.getBaseContext()).getString("instanceString", null);
			if(typeNumber != -1){
				type = DialogTypes.values()[typeNumber];
				// Rebuilds through the single-message constructor whatever the stored type,
				// showing the restored text with one OK button; no feedback is attached, so OK
				// only dismisses.
				new GlobalDialogFactory(act,type,instanceString);
				
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(act.getBaseContext()).edit();
				// Clearing the flag limits each save to one reshow.
				edit.putBoolean("wasClosed",false);
				
				if(instanceString != null){
					edit.putString("pathToPhoto", null);
				}
				
				edit.apply();
				return true;
				
			}
		}
		return false;
	}
	
	/**
	 * base constructor for single message dialogs
	 */
	public GlobalDialogFactory(Activity act, DialogTypes type, String message) {
		
		this.act = act;
		
		GlobalDialogFactory.type = type;
		// Recorded before the subclass check, so subclass dialogs also update the shared type and
		// message.
		instanceString = message;
		// there is an own builder in the child classes
		if(this instanceof FileSelectionDialog 
				|| this instanceof WayPointSelectionDialog
				|| this instanceof FilePickerDialog
				|| this instanceof MapDownloadDialog){
			return;
		}
		
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
		.setTitle(act.getString(R.string.app_name))
		.setMessage(message)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if(mFeedback != null){
					mFeedback.stopConfirmed();
				}
				dialog.dismiss();
			}
		});
		
		currentAlert = alertDialogBuilder.create();
		// Neither the back key nor a touch outside closes it, so OK is the only way out, and OK
		// calls stopConfirmed when a feedback was set.
		currentAlert.setCanceledOnTouchOutside(false);
		currentAlert.setCancelable(false);
		try{
			// A failure in show is logged instead of thrown.
			currentAlert.show();
		}catch(Exception e){
			Log.e(TAG, "exception showing dialog",e);
		}
		
	}
	
	/**
	 * The positive button carries the caller's label and calls stopConfirmed; Cancel only
	 * dismisses. feedback is called without a null check.
	 */
	public GlobalDialogFactory(Activity act,DialogTypes type, String positive, String message, final DialogFeedback feedback) {
		
		this.act = act;
		
		GlobalDialogFactory.type = type;
		GlobalDialogFactory.instanceString = message;
		
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
		.setTitle(act.getString(R.string.app_name))
		.setMessage(message)
		.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				feedback.stopConfirmed();
				dialog.dismiss();
			}
		}).setNegativeButton(act.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		
		currentAlert = alertDialogBuilder.create();
		currentAlert.show();
		
	}
	
	/**
	 * A single OK button that reports showConfirmed before dismissing.
	 */
	public GlobalDialogFactory(Activity act, DialogTypes type, String message, final OutOfBoundsDialogFeedback feedback){
		
		this.act = act;
		
		GlobalDialogFactory.type = type;
		instanceString = message;
		
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
		.setTitle(act.getString(R.string.app_name))
		.setMessage(message)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				feedback.showConfirmed();
				dialog.dismiss();
			}
		});
		currentAlert = alertDialogBuilder.create();
		currentAlert.show();
		
		
	}
	
	/**
	 * Continue only dismisses; stop calls stopTracking and then dismisses.
	 */
	public GlobalDialogFactory(Activity act, DialogTypes type, String message, final TargetReachedFeedback feedback){
		
		this.act = act;
		
		GlobalDialogFactory.type = type;
		
		instanceString = message;
		
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
		.setTitle(act.getString(R.string.app_name))
		.setMessage(message)
		.setPositiveButton(act.getString(R.string.reached_continue), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.setNegativeButton(act.getString(R.string.reached_stop), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				feedback.stopTracking();
				dialog.dismiss();
			}
		});
		
		currentAlert = alertDialogBuilder.create();
		currentAlert.show();
	}
	
	/**
	 * Only the OK dialog built by the first constructor uses this.
	 */
	public void setFeedback(DialogFeedback feedback){
		this.mFeedback = feedback;
	}
	
}
