/*
 * One channel: its number as text, such as "2", and its name.
 */
package ua.meltevel.tv.json;

public class ChannelItem {

	private String chnum;
	private String name;

	public String getChnum() {
		return chnum;
	}

	public String getName() {
		return name;
	}
}
