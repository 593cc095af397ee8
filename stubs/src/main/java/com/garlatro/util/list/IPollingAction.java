package com.garlatro.util.list;

/**
 * com.garlatro.util的小型替代实现（原库无法获得）：轮询时对每个元素执行的动作。
 */
public interface IPollingAction<T> {
	void pollingAction(T e);
}
