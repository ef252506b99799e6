/*
 * Holds the permission name that MainActivity requires from senders of command broadcasts.
 */
package ua.meltevel.tv;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "ua.meltevel.tv.permission.C2D_MESSAGE";
	}

}
