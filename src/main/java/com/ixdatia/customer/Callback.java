/*
 * Listener for a channel subscription: message delivery with a boolean result, plus connect,
 * disconnect, error and reconnect events.
 */
package com.ixdatia.customer;

public interface Callback {
	/**
	 * 订阅消息回调
	 */
	public boolean subscribeCallback(String channel, Object message);

	/**
	 * 订阅成功回调
	 */
	public void connectCallback(String channel);

	/**
	 * 连接断开
	 */
	public void disconnectCallback(String channel);
	/**
	 * 连接错误
	 */
	public void errorCallback(String channel, Object error);
	/**
	 * 重新连接
	 */
	public void reconnectCallback(String channel);
}
