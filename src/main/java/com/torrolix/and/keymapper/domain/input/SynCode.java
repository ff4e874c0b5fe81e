/*
 * Maps four sync event names to the integer codes zero to three.
 */
package com.torrolix.and.keymapper.domain.input;

public enum SynCode {

	// @formatter:off
	SYN_REPORT(0),
	SYN_CONFIG(1),
	SYN_MT_REPORT(2),
	SYN_DROPPED(3);
	
    public int code;

    SynCode(int code) {
        this.code = code;
    }
}
