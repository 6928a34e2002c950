/*
 * Holds the data for one menu row: a fixed title, a changeable subtitle, a fixed hasAction flag
 * and a changeable active state. The two-argument constructor makes a row with no action that
 * starts inactive. PedaloItem enumerates the menu entries.
 */
package de.obretra.eurobike.activities.adapter;

public class PedaloMenuItem {

	public enum PedaloItem {

		ONLINE, DOWNLOAD, OFFLINE, ROUTES, FOLLOW, SCREEN_ON, ROTATE, PRIVACY_POLICY, ABOUT;

	}

	private final String title;
	private String subTitle;
	private boolean isActive;
	private final boolean hasAction;

	public PedaloMenuItem(final String title, final String subTitle){
		this(title,subTitle,false,false);
	}

	public PedaloMenuItem(final String title, final String subTitle,boolean hasAction, boolean isActive) {
		super();
		this.title = title;
		this.subTitle = subTitle;
		this.hasAction = hasAction;
		this.isActive = isActive;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public boolean isActive() {
		return isActive;
	}

	public boolean hasAction(){
		return this.hasAction;
	}

	public void setActive(boolean active) {
		this.isActive = active;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

}
