/*
 * Three click modes, NONE, STANDARD and DOUBLE, with no data or behavior.
 */
package com.torrolix.and.keymapper.domain.input;

public enum ClickMode {

	NONE,
	STANDARD,
	DOUBLE;


}
