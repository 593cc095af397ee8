/*
 * Empty implementation of the IClientAction callbacks, so a subclass overrides only the ones it
 * needs; ensureOffline returns true by default.
 */
package com.garlatro.nio.core;

public class ClientActionAdapter implements IClientAction {

	@Override
	public void afterConnect() {
	}

	@Override
	public void serverAbnormalDrop() {
	}

	@Override
	public void beforeOffline() {
	}

	@Override
	public void afterOffline() {

	}

	@Override
	public void toOne(String from, String msg) {

	}

	@Override
	public void toOther(String from, String msg) {

	}

	@Override
	public boolean ensureOffline() {
		return true;
	}

}
