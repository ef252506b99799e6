/*
 * Holds one device of the screens list; only its name and selected flag change after construction.
 */
package ua.meltevel.tv;

/**
 * A device of the Screens list, as the page's listdevice message gives it.
 */
public class Model {

	private String mAC;
	private String modelName;
	private int tvalId;
	/**
	 * Can be empty: the test entry 'CC:DD|BoxB|8||0' leaves it "", and the screens popup then
	 * shows the MAC and model instead.
	 */
	private String name;
	/**
	 * In the tests the entry's last field '1' gives true and '0' false.
	 */
	private boolean show;
	/**
	 * Set for the device whose tvalId a listdeviceon message names, such as 8.
	 */
	private boolean selected;

	public Model(String mAC, String modelName, int tvalId, String name, boolean show, boolean selected) {
		this.mAC = mAC;
		this.modelName = modelName;
		this.tvalId = tvalId;
		this.name = name;
		this.show = show;
		this.selected = selected;
	}

	public String getMAC() {
		return mAC;
	}

	public String getModelName() {
		return modelName;
	}

	public int getTvalId() {
		return tvalId;
	}

	public String getName() {
		return name;
	}

	/**
	 * The screens popup calls this when a device is renamed, so the list keeps the new name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public boolean isShow() {
		return show;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
