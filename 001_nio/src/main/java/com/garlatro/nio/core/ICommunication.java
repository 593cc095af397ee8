/*
 * Callbacks a connection uses to hand off received messages and report a lost peer.
 */
package com.garlatro.nio.core;

public interface ICommunication {

	public void dealMessage(NetMessage netMessage);

	public void peerAbnormalDrop();
}
