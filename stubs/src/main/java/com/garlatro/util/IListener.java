package com.garlatro.util;

/**
 * com.garlatro.util的小型替代实现（原库无法获得）：消息监听者。
 */
public interface IListener {
	void dealMessage(String message);
}
