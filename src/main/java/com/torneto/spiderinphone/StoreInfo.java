/*
 * Supplies the store name as a fixed, untranslated string.
 */
package com.torneto.spiderinphone;

public class StoreInfo {

	public static final String getStoreName() {
		return "Google Play"; //$NON-NLS-1$
	}

}
