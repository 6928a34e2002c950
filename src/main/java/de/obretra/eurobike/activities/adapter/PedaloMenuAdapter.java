/*
 * Renders PedaloMenuItem rows and routes every row click and every checkbox change to the abstract
 * viewClicked(position), which subclasses implement. Each getView call inflates a fresh row and
 * ignores convertView. It picks the subtitle layout when the item has a non-empty subtitle, then
 * fills the title and checkbox state.
 */
package de.obretra.eurobike.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.obretra.eurobike.R;

import java.util.ArrayList;

public abstract class PedaloMenuAdapter extends ArrayAdapter<PedaloMenuItem> {
	
	private Context mContext;

	public PedaloMenuAdapter(Context context, int resource,
			ArrayList<PedaloMenuItem> objects) {
		super(context, resource, objects);
		this.mContext = context;
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final PedaloMenuItem item = getItem(position);
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout rowView;
		
		// Null and empty subtitles both lead to the plain layout; a subtitle view is looked up
		// only for the subtitle layout.
		if(item.getSubTitle() != null &&  !item.getSubTitle().equals("")){
			
			rowView = (RelativeLayout) inflater.inflate(R.layout.pedalo_menu_item_subtitle, parent, false);
			
			TextView subTitle = (TextView)rowView.findViewById(R.id.subtitle);
			subTitle.setText(item.getSubTitle());
		}
		else
			rowView = (RelativeLayout) inflater.inflate(R.layout.pedalo_menu_item, parent, false);
		
		rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				viewClicked(position);
			}
		});
		
		TextView title = (TextView)rowView.findViewById(R.id.title);
		
		CheckBox box = (CheckBox)rowView.findViewById(R.id.checkBox);
		
		title.setText(item.getTitle());
		// The checked state is set before the change listener below is attached, so filling a row
		// does not trigger viewClicked.
		box.setChecked(item.isActive());
		
		// Items without an action hide the checkbox with GONE, which also removes the space it
		// would take.
		if(!item.hasAction())
			box.setVisibility(View.GONE);
		else
			box.setVisibility(View.VISIBLE);
		
		// Toggling a visible checkbox reports the same position as tapping the row.
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				viewClicked(position);
			}
		});
		
		return rowView;
	}

	/**
	 * Receives the adapter position of the tapped row or toggled checkbox; the item itself can be
	 * read with getItem(position).
	 */
	public abstract void viewClicked(int position);
	
}
