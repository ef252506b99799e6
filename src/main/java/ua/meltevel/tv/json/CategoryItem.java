/*
 * One category of channels; the JSON keys name and listChannels match these fields.
 */
package ua.meltevel.tv.json;

import java.util.List;

public class CategoryItem {

	private String name;
	private List<ChannelItem> listChannels;

	public String getName() {
		return name;
	}

	public List<ChannelItem> getListChannels() {
		return listChannels;
	}
}
