package com.garlatro.nio.core;

public interface IClientAction {
	/**
	 * 连接成功后的回调方法
	 */
	public void afterConnect();

	/**
	 * 服务端异常掉线回调方法
	 */
	public void serverAbnormalDrop();

	/**
	 * 确保下线，返回true将下线，可在此对是否下线进行判断
	 */
	public boolean ensureOffline();

	/**
	 * 下线前的准备工作
	 */
	public void beforeOffline();

	/**
	 * 下线后的扫尾工作
	 */
	public void afterOffline();

	/**
	 * 接收到发给自己的消息的回调方法
	 * 
	 * @param sourceId
	 *            发送者ID
	 * @param message
	 *            消息内容
	 */
	public void toOne(String sourceId, String message);

	/**
	 * 接收到所有人发送的消息的回调方法
	 * 
	 * @param source
	 *            发送者ID
	 * @param message
	 *            消息内容
	 */
	public void toOther(String source, String message);
}
