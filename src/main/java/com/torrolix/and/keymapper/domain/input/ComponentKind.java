/*
 * Kinds of component; updateCaptionButton picks a stick's caption text from its kind.
 */
package com.torrolix.and.keymapper.domain.input;

public enum ComponentKind {
	DIGIPAD,
	RELATIVE,
	STICK,
	AREA,
	ORIENTATION,
	IMAGE_ABS,
	IMAGE_REL
}
