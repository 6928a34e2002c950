/*
 * Lets the user pick a file with a given extension. The constructor starts a background search.
 * When the search finishes, its result is merged into paths and shown in a list dialog. A tap
 * returns the path through callback.fileSelected, and a long press deletes after confirmation.
 * Cancel calls callback.cancelled, and the manual button hands over to a FilePickerDialog whose
 * result goes to the same callback. paths is shared by the task, the adapter and the click
 * handlers, and it is changed only on the UI thread.
 */
package de.obretra.eurobike.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.obretra.eurobike.App;
import de.obretra.eurobike.R;
import de.obretra.eurobike.interfaces.DialogFeedback;
import de.obretra.eurobike.interfaces.FilePickCallback;
import de.obretra.eurobike.interfaces.FileSelectionCallback;
import de.obretra.eurobike.util.AppFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileSelectionDialog extends GlobalDialogFactory{
	
	/**
	 * Adapter over paths. It is created in showMapSelectionDialog and also used by the deletion
	 * handler to drop rows.
	 */
	private MapFileAdapter mfa;
	
	private static final String TAG = FileSelectionDialog.class.getSimpleName();
	private ArrayList<String> paths;

	private FileSelectionCallback callback;
	
	/**
	 * The selection dialog built by showMapSelectionDialog; stopConfirmed assigns it back to
	 * currentAlert, which the tap, Cancel and manual handlers dismiss.
	 */
	private AlertDialog thisDialog;
	
	/**
	 * Extension without the dot, e.g. "map". It is compared with the text after a path's last dot,
	 * or appended after a dot.
	 */
	private String extension;

	public FileSelectionDialog(Activity act,DialogTypes type,String fileExtension ,String showString,FileSelectionCallback callback){
		super(act, type,showString);
		this.act = act;
		this.type = type;	
		this.instanceString = showString;
		this.callback = callback;
		this.extension = fileExtension;
		paths = new ArrayList<String>();
		// Because the search starts here, the dialog appears later and asynchronously; the caller
		// hears back only through callback.
		fillListView();
	}

	private void showMapSelectionDialog(){

		final AlertDialog.Builder builder = new AlertDialog.Builder(act);
		LayoutInflater inflater = LayoutInflater.from(act);
		View layout = inflater.inflate(R.layout.mapfile_selection, null);

		// The adapter is built on paths itself, so mfa.remove also removes the entry from paths
		// and keeps paths.get(position) in line with the rows.
		mfa = new MapFileAdapter(act.getBaseContext(), R.layout.mapfile_item, paths);

		TextView message = (TextView)layout.findViewById(R.id.message_tv);
		message.setText(this.instanceString);


		ListView listView = (ListView)layout.findViewById(R.id.mapfile_listview);
		listView.setAdapter(mfa);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				currentAlert.dismiss();
				// position indexes paths directly, which is valid because the adapter and paths
				// share one list.
				String path = paths.get(position);
				callback.fileSelected(path);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view,
					final int position, long id) {

				// A long press opens a confirmation dialog; the file deletion and list update run
				// in stopConfirmed.
				new GlobalDialogFactory(act,
						DialogTypes.CONFIRM_DELETION,
						"Ok",
						act.getString(R.string.confirm_deletion),
						new DialogFeedback() {

							@Override
							public void stopConfirmed() {

								String path = (String)parent.getItemAtPosition(position);

								File f = new File(path);

								if(f.exists()){
									f.delete();
								}

								mfa.remove(path);
								mfa.notifyDataSetChanged();

								currentAlert = thisDialog;
							}
						});

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		Button cancel = (Button)layout.findViewById(R.id.cancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				currentAlert.dismiss();
				callback.cancelled();
			}
		});
		
		Button manual = (Button)layout.findViewById(R.id.manualButton);

		manual.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				currentAlert.dismiss();

				// Replaces this dialog with a FilePickerDialog; a picked path or a cancel is
				// passed to the same callback, so the caller gets one result either way.
				new FilePickerDialog(act, DialogTypes.FILEPICKER,act.getString(R.string.pick_a_file), extension, new FilePickCallback() {
					
					@Override
					public void filePicked(String absolutePath) {
						currentAlert.dismiss();	
						
						callback.fileSelected(absolutePath);
					}

					@Override
					public void cancelled() {
						currentAlert.dismiss();	
						
						callback.cancelled();
					}
				});
			}
		});

		builder.setIcon(R.mipmap.ic_launcher).setTitle(act.getString(R.string.app_name)).setMessage(this.instanceString).setView(layout);

		// currentAlert is the field the handlers above dismiss; it is assigned before show.
		currentAlert = builder.create();
		currentAlert.show();
		thisDialog = currentAlert;
	}
	
	/**
	 * fills the listview for display with previously downloaded map files. The files are searched in a background task
	 */
	private void fillListView(){

		
		try{
			final String state = Environment.getExternalStorageState();

			// Without mounted external storage only a toast appears: no task runs, no dialog opens
			// and callback is never called.
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				//SDCARD is not mounted ! Tell the user to insert one
				Toast.makeText(act.getBaseContext(), act.getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
			} 	
			else	
				(new FetchFilesTask()).execute();
			
		}catch(Exception e){
			// Any exception while checking storage or starting the task is only logged.
			Log.e(TAG, "fill map paths error", e);
		}


	}
	
	
	
	/**
	 * Walks the root folder recursively up to the given depth and collects the files with the given extension
	 * @param root
	 * @param depth
	 * @param extension
	 * @return ArrayList of file paths
	 */
	private ArrayList<String> walkDirectory(File root,int depth,final String extension) {   

		// Add a dot and extension to the specified extensions        
		final String extensionWithDot = "."+extension;

		// depth counts the directory levels left to search. Called with 1, it collects root's
		// files and those of its direct subfolders; deeper folders are reached at -1 and return
		// empty.
		ArrayList<String> walkResult = new ArrayList<String>(); 

		// Watch for depth
		if(depth<0) return walkResult;  // Depth reached, skip

		// Dig deeper
		final File[] filesFound = root.listFiles();
		
		// listFiles returns null for a non-directory or an unreadable folder, which leaves the
		// result empty.
		if(filesFound != null){
			for (File file : filesFound) {
				
				if (file.isDirectory()) {
					walkResult.addAll(walkDirectory(file, depth-1,extension)); // Call recursively
				} else {
					// The suffix match is case-sensitive: extension "map" accepts a.map but not
					// a.MAP.
					if (file.getName().endsWith(extensionWithDot)) {
						walkResult.add(file.getPath());
					} // endif <selected extensions>
				} // endif <file/dir>
			} // endfor <all files>
		}
		
		return walkResult;
	}
	
	/**
	 * Runs the search off the UI thread behind a spinner that cannot be cancelled; onPreExecute
	 * and onPostExecute run on the UI thread and are where paths is changed.
	 */
	private class FetchFilesTask extends AsyncTask<Void,Void,ArrayList<String>>{

		private ProgressDialog pd = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pd = new ProgressDialog(act);
	  		pd.setTitle(act.getString(R.string.search));
	  		pd.setCancelable(false);
	  		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	  		pd.setIcon(R.mipmap.ic_launcher);
	  		pd.show();
	  		// Clearing paths first keeps entries from an earlier run out of this list.
	  		paths.clear();
			
		}
		
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			
			ArrayList<String> tempList = new ArrayList<String>();
			
			try{
				
				// The MediaStore query is skipped for "map"; those files come only from the app
				// folder walk and the saved preferences.
				if(!extension.equals("map")){
					//query for path names in the sdcard which end with extension
					String[] projection = new String[] {
							MediaStore.Files.FileColumns.DATA};

					// MEDIA_TYPE_NONE selects indexed files that are not images, audio, video or
					// playlists; the extension is checked row by row because the query does not
					// filter it.
					String selection = 	MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +  MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;

					Cursor cursor = act.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, null, null);

					if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
						do{  
							String columnData = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

							// Compares the text after the last dot, e.g. /sdcard/t.gpx gives
							// "gpx"; a path with no dot is compared whole, since lastIndexOf
							// returns -1.
							if(columnData.substring(columnData.lastIndexOf(".")+1).equals(extension)){

								File f = new File(columnData);

								// Duplicates are skipped, and indexed paths whose file no longer
								// exists are dropped.
								if(!tempList.contains(columnData) && f.exists()){
									tempList.add(columnData);
									Log.d(TAG, "adding path : "+columnData); 	
								}
							}
						}
						while(cursor.moveToNext());
					}

					if(cursor != null)
						cursor.close();

				}


				// also search the app directory

				tempList.addAll(walkDirectory(AppFolder.getAppDir(App.get().getApplicationContext()),1,extension));

			}catch(Exception e){
				// A failure in the query or the walk is logged, and whatever was collected before
				// it is still returned.
				Log.e(TAG, "error fetching files",e);
			}
			
			return tempList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);
			
			SharedPreferences sp = act.getSharedPreferences("MAP_PREFS", Context.MODE_PRIVATE);

			// The last used map path is listed first while its file exists, in a chooser of its
			// extension.
			String oldPath = sp.getString("mapFilePath", "");
			if(oldPath.endsWith("."+extension) && new File(oldPath).exists())
				paths.add(oldPath);

			int i = 0;
			// Reads newMapFile0, newMapFile1, … until the first absent key. Existing files with
			// the chooser's extension are added to result, and keys of missing files are cleared.
			while(sp.getString("newMapFile"+i, null) != null ){
				File s = new File(sp.getString("newMapFile"+i, null));
				if(s.exists()){
					if(s.getName().endsWith("."+extension))
						result.add(sp.getString("newMapFile"+i, null));
				}
				else
					sp.edit().putString("newMapFile"+i, null).apply();
				i++;
			}
			
			// Merges result into paths by file name, the text after the last slash; an entry whose
			// name is already listed is dropped. E.g. /a/x.map is skipped when /b/x.map is
			// present, so the last used path beats same-named copies, and earlier entries beat
			// later ones.
			for(String added:result){

				boolean add = true;

				String fileName = added.substring(added.lastIndexOf("/")+1);

				for(String old:paths){

					String oldFileName = old.substring(old.lastIndexOf("/")+1);

					if(fileName.equals(oldFileName)){
						add = false;
					}


				}
				if(add)
					paths.add(added);
			}
			
			// The dialog opens even when nothing was found, showing an empty list with the Cancel
			// and manual buttons.
			showMapSelectionDialog();
			
			try{

				if(pd != null && pd.isShowing())
					pd.dismiss();

			}catch(Exception e){
				Log.e(TAG, "error removing pd");
			}
		
			
		}
		
	}
	
	/**
	 * Shows each path as its file name and size. It reads paths rather than its own item list,
	 * which works because the two are the same list.
	 */
	public class MapFileAdapter extends ArrayAdapter<String> {

		public MapFileAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			String path = paths.get(position);
			// Rows are recycled through convertView, and both text fields are rewritten for each
			// row.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi;
				vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.mapfile_item, parent, false);
			}


			String fileName = path.substring(path.lastIndexOf("/")+1);

			TextView title = (TextView) v.findViewById(R.id.file_title);
			title.setText(fileName);
			TextView size = (TextView) v.findViewById(R.id.file_size);

			File f = new File(path);

			// Sizes use 1024-based units: MB for map files, kB otherwise. A 3,145,728-byte file
			// shows "3.00 MB", 1536 bytes shows "1.50 kB", and a missing file has length 0.
			if(extension.equals("map")){
				float sizeF = f.length() / (float)(1024*1024);
				size.setText(String.format(Locale.US, "%.2f MB", sizeF));
			}
			else{
				float sizeF = f.length() / (float)(1024);
				size.setText(String.format(Locale.US, "%.2f kB", sizeF));
			}
			return v;

		}

	}

}
