/*
 * Holds one push message that Gson parses from the server's JSON: a count, a type whose number
 * becomes the notification id, a type name, a title, a text and an optional parameter string.
 */
package com.dorvotra.powerapp.sysservice;

public class NotifyBean {

	private long jsq;
	private String notifytype;
	private String typename;
	private String msgtitle;
	private String msg;
	private String msgparam;
	
	public long getJsq() {
		return jsq;
	}
	public void setJsq(long jsq) {
		this.jsq = jsq;
	}
	public String getNotifytype() {
		return notifytype;
	}
	public void setNotifytype(String notifytype) {
		this.notifytype = notifytype;
	}
	public String getTypename() {
		return typename;
	}
	public void setTypename(String typename) {
		this.typename = typename;
	}
	public String getMsgtitle() {
		return msgtitle;
	}
	public void setMsgtitle(String msgtitle) {
		this.msgtitle = msgtitle;
	}
	
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getMsgparam() {
		// Gives an empty string instead of null, so callers can test for emptiness without a null
		// check.
		return msgparam==null?"":msgparam;
	}
	public void setMsgparam(String msgparam) {
		this.msgparam = msgparam;
	}
	
	
}
