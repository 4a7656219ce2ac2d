/*
 * Holds one custom permission name as a nested string constant.
 */
package com.belnolix.singledemo;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "natanet.xyz.webradioienac.permission.C2D_MESSAGE";
	}
}
