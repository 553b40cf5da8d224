/*
 * Parsed body of a successful poll: the next poll interval in seconds, where zero keeps the
 * current one, and the messages to show.
 */
package com.dorvotra.powerapp.sysservice;

import java.util.List;

public class NotifyRet {

	private long delay; //消息刷新间隔(秒)
	private List<NotifyBean> msglist; //消息清单
	
	public long getDelay() {
		return delay;
	}
	public void setDelay(long delay) {
		this.delay = delay;
	}
	public List<NotifyBean> getMsglist() {
		return msglist;
	}
	public void setMsglist(List<NotifyBean> msglist) {
		this.msglist = msglist;
	}
	
}
