/*
 * Holds the cloud-to-device messaging permission name as a nested constant.
 */
package com.quadebex.otogi;

public final class Manifest {
	
	public static final class permission {
		public static final String C2D_MESSAGE = "app.bundle.identifier.permission.C2D_MESSAGE";
	}
}
