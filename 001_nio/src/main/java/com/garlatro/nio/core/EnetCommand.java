package com.garlatro.nio.core;

/**
 * 网络传输使用的命令类型：
 */
public enum EnetCommand {

	/**
	 * 服务器通过该命令，向客户端传递客户端的ID 参数1：运行ID:String
	 */
	ID,

	/**
	 * 心跳检测命令
	 */
	ARE_YOU_OK,

	/**
	 * 请求下线，请求时无参数
	 */
	OFFLINE,

	/**
	 * 发给具体某人，参数1：其ID:String;参数2：消息内容;
	 */
	TO_ONE,

	/**
	 * 发给客户端所有人，参数1，消息内容，发送方ID
	 */
	TO_OTHER,

	/**
	 * 请求具体方法，参数1:请求方法名；参数2：请求参数列表;
	 */
	REQUEST,

	/**
	 * 回应，参数1：请求方法名或出现的事件名称;参数2：返回结果
	 */
	RESPONSE,
}
