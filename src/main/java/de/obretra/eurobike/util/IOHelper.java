/*
 * Saves and loads the recorded track as a Java-serialized ArrayList of SerializableLatLng in the
 * app-private file TRACK_FILE, and deletes files by path. Errors are logged, not thrown.
 */
package de.obretra.eurobike.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class IOHelper {

	private static final String TAG = "IOHelper";

	public static final String WAYPOINTS_FILE = "pedalo_waypoint_data";
	public static final String TRACK_FILE = "pedalo_track_data";
	
	@SuppressWarnings("unchecked")
	public static ArrayList<SerializableLatLng> loadTrackPoints(Context context){
		// Returns null if the file is missing, which is silent, or if reading fails, which is
		// logged. The generic cast is unchecked, so a list with the wrong element type would only
		// fail when an element is read.
		try (FileInputStream is = context.openFileInput(TRACK_FILE);
			 ObjectInputStream ois = new ObjectInputStream(is)) {
			return (ArrayList<SerializableLatLng>) ois.readObject();

		} catch (FileNotFoundException e) {}
		catch (Exception e){
			Log.e(TAG,"error opening track points", e);
		}
		return null;
	}
	
	public static void saveTrackPoints(ArrayList<SerializableLatLng> points,Context context){
		// MODE_PRIVATE overwrites any earlier track file.
		try (FileOutputStream fos = context.openFileOutput(TRACK_FILE, Context.MODE_PRIVATE);
			 ObjectOutputStream out = new ObjectOutputStream(fos)) {
			out.writeObject(points);
			out.flush();
			out.close();
			
		} catch (IOException e) {
			Log.e(TAG," save failed",e);
		}
	}
	
	public static void deleteFile(String filepath){
		try{
			File file = new File(filepath);
			// The boolean result of delete is discarded, so a missing file goes unnoticed.
			file.delete();
		}catch(Exception e){
			Log.e(TAG,"delete failed",e);
		}
	}
}
