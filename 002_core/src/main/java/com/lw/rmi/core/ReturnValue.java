/*
 * Carries the outcome of a remote call: a success flag, the result as JSON text, or the exception
 * that made it fail. Fields stay false or null until set.
 */
package com.lw.rmi.core;

/**
 * <p>Description:RMI调用结果 由服务器序列化后返回客户端</p>
 */
public class ReturnValue {
	/**
	 * ok:调用是否成功
	 */
	private boolean ok;
	/**
	 * retResult:返回值的json串
	 */
	private String retResult;
	/**
	 * e:调用失败时的异常
	 */
	private Exception e;

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public String getRetResult() {
		return retResult;
	}

	public void setRetResult(String retResult) {
		this.retResult = retResult;
	}

	public Exception getE() {
		return e;
	}

	public void setE(Exception e) {
		this.e = e;
	}
}
