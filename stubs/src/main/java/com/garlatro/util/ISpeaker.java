package com.garlatro.util;

/**
 * com.garlatro.util的小型替代实现（原库无法获得）：消息发布者。
 */
public interface ISpeaker {
	void addListener(IListener listener);

	void removeListener(IListener listener);

	void speakOut(String message);
}
