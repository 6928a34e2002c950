/*
 * Shows a folder browser in an AlertDialog, starting at the external storage root. The constructor
 * builds the dialog and then lists the root. A tap on a folder row calls browse, which refills the
 * shared entries list in place and refreshes the path line and adapter. A tap on a file hands its
 * absolute path to the callback. FileAdapter draws the same entries list, labelling the parent row
 * and showing file sizes.
 */
package de.obretra.eurobike.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.obretra.eurobike.R;
import de.obretra.eurobike.interfaces.FilePickCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lets the user browse the folders of the external storage, from its root, and pick a file with
 * the given extension. The result goes to the FilePickCallback, whose implementations dismiss
 * currentAlert, so this dialog becomes currentAlert.
 */
public class FilePickerDialog extends GlobalDialogFactory {

	private static final String PARENT = "..";

	private final FilePickCallback callback;

	private final String extension;

	private final File root;

	private File currentDir;

	private final ArrayList<File> entries = new ArrayList<File>();

	private FileAdapter adapter;

	private TextView pathView;

	public FilePickerDialog(Activity act, DialogTypes type, String message, String extension, FilePickCallback callback) {
		// The base constructor returns early for this class, so nothing is shown there.
		super(act, type, message);

		this.act = act;
		this.callback = callback;
		this.extension = extension;
		root = Environment.getExternalStorageDirectory();

		// The dialog must be built before browse runs, because browse writes to pathView and
		// adapter.
		showPickerDialog();
		browse(root);
	}

	private void showPickerDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(act);
		View layout = LayoutInflater.from(act).inflate(R.layout.filepicker_layout, null);

		pathView = (TextView) layout.findViewById(R.id.message_tv);

		// The adapter holds the same entries list that browse clears and refills, so
		// notifyDataSetChanged is enough to redraw it.
		adapter = new FileAdapter(act.getBaseContext(), entries);
		ListView listView = (ListView) layout.findViewById(R.id.filepicker_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = entries.get(position);
				// The ".." row holds the parent folder, so tapping it moves up through this same
				// branch.
				if (f.isDirectory()) {
					browse(f);
				} else {
					// The dialog stays open here; only the callback's own handling closes it.
					callback.filePicked(f.getAbsolutePath());
				}
			}
		});

		Button cancel = (Button) layout.findViewById(R.id.cancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.cancelled();
			}
		});

		builder.setIcon(R.mipmap.ic_launcher).setTitle(instanceString).setView(layout);

		currentAlert = builder.create();
		currentAlert.show();
	}

	/**
	 * lists the sub-folders and the files with the extension of the given folder, a ".." row
	 * first below the root
	 */
	private void browse(final File dir) {
		currentDir = dir;
		entries.clear();
		// No parent row is added at the root, so the browser never climbs above it.
		if (!dir.equals(root)) {
			entries.add(dir.getParentFile());
		}
		// listFiles returns null for a folder that cannot be read; the list then holds only the
		// parent row.
		final File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) {
					entries.add(f);
				}
			}
			for (File f : files) {
				// The extension is matched case-sensitively against the text after the last dot,
				// e.g. "gpx" matches "tour.gpx" but not "tour.GPX".
				if (f.isFile() && f.getName().endsWith("." + extension)) {
					entries.add(f);
				}
			}
		}
		pathView.setText(dir.getAbsolutePath());
		adapter.notifyDataSetChanged();
	}

	private class FileAdapter extends ArrayAdapter<File> {

		FileAdapter(Context context, ArrayList<File> objects) {
			super(context, R.layout.mapfile_item, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.mapfile_item, parent, false);
			}
			File f = entries.get(position);
			TextView title = (TextView) convertView.findViewById(R.id.file_title);
			TextView size = (TextView) convertView.findViewById(R.id.file_size);
			// Checking currentDir mirrors browse: row 0 is the parent exactly when browse added
			// one.
			if (position == 0 && !currentDir.equals(root)) {
				title.setText(PARENT);
				size.setText("");
			} else if (f.isDirectory()) {
				title.setText(f.getName() + "/");
				size.setText("");
			} else {
				title.setText(f.getName());
				// Bytes are divided by 1048576, e.g. 5242880 bytes gives "5.00 MB"; Locale.US
				// keeps the decimal point a dot.
				size.setText(String.format(Locale.US, "%.2f MB", f.length() / (float) (1024 * 1024)));
			}
			return convertView;
		}
	}
}
