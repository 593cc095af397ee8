/*
 * Server-side callback receiving the id of a client that dropped abnormally.
 */
package com.garlatro.nio.core;

public interface IServerAction {
	/**
	 * 客户端掉线回调接口
	 */
	public void clientAbnormalDrop(String clientId);
}
