/*
 * Lets the user pick a map from a list fetched by PedaloDownloadClient and downloads it with
 * DownloadTask into the app folder. The constructor inflates the list layout, calls showProgress,
 * starts the fetch and shows the dialog. The fetch callbacks hide progress and then either fill
 * the adapter or show an error message. Clicking a row checks local availability, mounted storage
 * and free space before a download starts. A finished download dismisses the dialog and hands the
 * file path to downloaded, which subclasses implement along with the progress display.
 */
package de.obretra.eurobike.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.obretra.eurobike.R;
import de.obretra.eurobike.download.DownloadTask;
import de.obretra.eurobike.download.MapItem;
import de.obretra.eurobike.download.PedaloDownloadClient;
import de.obretra.eurobike.util.AppFolder;
import de.obretra.eurobike.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class MapDownloadDialog extends GlobalDialogFactory {
	private MapFileListAdapter mAdapter;
	
	private ArrayList<String> downloadedFiles;
	
	private AlertDialog thisDialog;
	
	public MapDownloadDialog(Activity activity, final DialogTypes type) {
		// The base constructor returns early for this class, so it only records type and message
		// and builds no dialog.
		super(activity, type, activity.getString(R.string.map_download));
		
		this.act = activity;
		
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.download_layout, null);
		
		
		ListView lv = (ListView) customView.findViewById(R.id.mapdownload_listview);
		lv.setEmptyView(customView.findViewById(R.id.emptyView));
		
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
		
		
		// Starts with an empty list that the fetch fills later; the empty view is shown until
		// then.
		mAdapter = new MapFileListAdapter(act.getBaseContext(), R.layout.mapfile_item, new ArrayList<MapItem>());

		// Must come before execute, because both fetch callbacks call hideProgress.
		showProgress(activity.getString(R.string.fetching_data));
		
		PedaloDownloadClient pdc = new PedaloDownloadClient(new PedaloDownloadClient.PedaloDownloadClientDelegate() {
			
			@Override
			public void mapsParsed(final List<MapItem> maps) {
				
				// Adapter and views may only be changed on the main thread, so the results are
				// posted there.
				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						MapDownloadDialog.this.hideProgress();
						mAdapter.clear();
						mAdapter.addAll(maps);
						mAdapter.notifyDataSetChanged();


					}
				});


			}
			
			@Override
			public void errorParsingMaps(final String errorDesc) {

				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

						MapDownloadDialog.this.hideProgress();
						// Shows the client's error text as a new dialog, which replaces the shared
						// currentAlert while this dialog stays open.
						new GlobalDialogFactory(act, DialogTypes.MESSAGE_WITH_OK_BUTTON, errorDesc);
						
					}
				});
				
				
			}
		});
		pdc.execute();
		
		lv.setAdapter(mAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				MapItem fileItem = mAdapter.getItem(position);
				if(fileItem == null){
					Log.w("MapDownloadDialog", "dereference list item null");
					return;
				}
				
				// getView sets this flag when the row's file name matches a downloaded file, so it
				// only reflects rows that have already been drawn.
				if(fileItem.isLocallyAvailable){
					new GlobalDialogFactory(act,DialogTypes.MESSAGE_WITH_OK_BUTTON, act.getString(R.string.file_available));
					return;
				}
				
				String downloadDir = AppFolder.getAppDir(act.getBaseContext()).getAbsolutePath();
				
				if (!android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					// thisDialog, as the shared currentAlert may hold a dialog created since.
					thisDialog.dismiss();
					new GlobalDialogFactory(act,DialogTypes.MESSAGE_WITH_OK_BUTTON, act.getString(R.string.sd_not_mounted));
					return;
				}
				
				// A map larger than the free space reported for the app folder closes this dialog
				// and shows a message instead of downloading.
				if(fileItem.size > AppFolder.getAvailableMemoryForPath(downloadDir)){
					thisDialog.dismiss();
					new GlobalDialogFactory(act,DialogTypes.MESSAGE_WITH_OK_BUTTON, act.getString(R.string.download_not_sufficient));
					return;
				}
				
				//start downloadtask
				String url = fileItem.url;
				// Runs asynchronously. Each callback dismisses this dialog first, then either
				// shows an error message or passes the saved path to downloaded.
				DownloadTask dlt = new DownloadTask(act, true,new DownloadTask.DownloadTaskCallback() {
					
					@Override
					public void error() {
						thisDialog.dismiss();
						new GlobalDialogFactory(act,DialogTypes.MESSAGE_WITH_OK_BUTTON, act.getString(R.string.download_error));
					}
					
					@Override
					public void done(String filePath) {
						thisDialog.dismiss();
						downloaded(filePath);
					}
				});
				
				dlt.execute(url);
				
			}
		});
		
		Button cButton = (Button) customView.findViewById(R.id.cancelButton);
		cButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// By now currentAlert may be a different dialog, such as an error message, so both
				// it and thisDialog are dismissed.
				if(currentAlert != null){
					currentAlert.dismiss();
				}
				if(thisDialog != null){
					thisDialog.dismiss();
				}
				
			}
		});


		alertDialogBuilder.setIcon(R.mipmap.ic_launcher).setTitle(act.getString(R.string.map_download)).setView(customView);
		
		currentAlert = alertDialogBuilder.create();
		currentAlert.show();
		// Keeps this dialog's own reference, which the row and download callbacks use because
		// currentAlert is replaced by any later dialog. It is set right after show, before any
		// click can run.
		thisDialog = currentAlert;
		
	}
	
	/**
	 * Loaded on first use and cached for the life of this dialog, so files downloaded while it is
	 * open are not matched again.
	 */
	private ArrayList<String> getDownloadedFiles(){
		if(downloadedFiles == null){
			downloadedFiles = Util.getDownloadedFiles();
		}
		return downloadedFiles;
	}
	
	public abstract void downloaded(final String filePath);
	public abstract void showProgress(String message);
	public abstract void hideProgress();
	
	private class MapFileListAdapter extends ArrayAdapter<MapItem> {

		MapFileListAdapter(Context context, int textViewResourceId, List<MapItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				LayoutInflater li = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.mapfile_item, parent, false);
			}
			MapItem fileItem = getItem(position);
			if(fileItem == null){
				Log.w("MapDownloadDialog", "dereference view list item null");
				return convertView;
			}

			TextView title = (TextView) convertView.findViewById(R.id.file_title);
			TextView size = (TextView) convertView.findViewById(R.id.file_size);
			title.setSingleLine(true);
			size.setSingleLine(true);
			title.setTextSize(17f);
			title.setText(fileItem.name);
			
			
			for(String s : getDownloadedFiles()){
				
				// Takes the text after the last slash of the URL; for example, a URL ending in
				// /maps/alps.map gives alps.map, which is then compared with each downloaded file
				// name.
				String map = fileItem.url.substring(fileItem.url.lastIndexOf("/") + 1);
				
				if(map.equals(s)){
					// Writes into the shared MapItem, which the click listener later reads.
					fileItem.isLocallyAvailable = true;
				}
				
			}
			
			if(fileItem.isLocallyAvailable){
				size.setTextColor(act.getResources().getColor(R.color.eurohike_green));
				size.setText("\u2713");
			}else{
			
				size.setTextColor(act.getResources().getColor(R.color.black));
					
				// Sizes above 1048576 bytes show in MB, so 3145728 gives 3.0 MB. Exactly 1048576
				// is not above the limit and shows 1024.0 KB, and 512000 shows 500.0 KB.
				if(fileItem.size > 1048576 /*1mb*/){
					size.setText(String.format(Locale.US,"%.1f MB",fileItem.size/1048576f));
				}else{
					size.setText(String.format(Locale.US,"%.1f KB",fileItem.size/1024f));
				}
			}
			return convertView;
		}

	}
	
}
