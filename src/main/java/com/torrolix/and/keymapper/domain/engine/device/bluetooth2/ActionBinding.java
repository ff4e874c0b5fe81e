/*
 * Pairs an Axis action with the integer code it inherits from Binding.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import com.torrolix.and.keymapper.domain.input.Axis;

final class ActionBinding extends Binding
{
	public Axis action;

	public ActionBinding(Axis action, int code)
	{
		this.action = action;
		this.code = code;
	}
}
