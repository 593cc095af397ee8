package com.garlatro.util.list;

import java.util.ArrayList;
import java.util.List;

/**
 * com.garlatro.util的小型替代实现（原库无法获得）：可轮询的列表，带一个循环游标。
 */
public class PollingList<T> {
	private List<T> elementList = new ArrayList<>();
	private IPollingAction<T> pollingAction;
	// 游标：下一次next()返回的下标
	private int cursor = 0;

	public void setPollingListAction(IPollingAction<T> pollingAction) {
		this.pollingAction = pollingAction;
	}

	public synchronized void add(T element) {
		elementList.add(element);
	}

	public synchronized void remove(T element) {
		int index = elementList.indexOf(element);
		if (index < 0) {
			return;
		}
		elementList.remove(index);
		// 删除游标之前的元素时游标随之前移，不跳过其它元素
		if (index < cursor) {
			cursor--;
		}
	}

	/**
	 * 返回元素列表的副本
	 */
	public synchronized List<T> getElementList() {
		return new ArrayList<>(elementList);
	}

	/**
	 * 对每个元素执行一次轮询动作
	 */
	public synchronized void polling() {
		for (T element : elementList) {
			pollingAction.pollingAction(element);
		}
	}

	/**
	 * 游标走到末尾时返回false并回到开头，下一轮重新遍历
	 */
	public synchronized boolean hasNext() {
		if (cursor < elementList.size()) {
			return true;
		}
		cursor = 0;
		return false;
	}

	public synchronized T next() {
		return cursor < elementList.size() ? elementList.get(cursor++) : null;
	}
}
