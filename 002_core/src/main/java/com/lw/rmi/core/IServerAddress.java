package com.lw.rmi.core;

public interface IServerAddress {
	/**
	 * <p>Title:getServerAddress</p>
	 * <p>Description:获取RMI服务器地址</p>
	 * @return
	 * ServerAddress
	 */
	ServerAddress getServerAddress();
}
