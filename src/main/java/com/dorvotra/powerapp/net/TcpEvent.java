/*
 * Callback for event names and payloads sent out by TcpCenter.
 */
package com.dorvotra.powerapp.net;

public interface TcpEvent {
	public void onTcpEvent(String a_action, String a_event);
}
