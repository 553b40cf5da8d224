/*
 * A string map that is a packet's JSON body, together with its wire framing. On the wire a packet
 * is a header "PACK_SIGN/version/length/" padded with spaces to HEAD_LEN, then the UTF-8 JSON of
 * the map. getPackByHeader turns a received header into an empty pack that carries the version and
 * body length, which the decoder then fills. encode builds the outgoing bytes.
 */
package com.dorvotra.powerapp.net;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpPack extends HashMap<String, String>{
	private static final long serialVersionUID = 7505087467065900340L;

	// head信息
	public static int HEAD_LEN = 24;
	
	public static String PACK_SIGN = "[[@#$%]]";
	public static String VERSION = "1.0";
	
	/**
	 * Filled from the header on decode, but encode always writes VERSION.
	 */
	public String version = VERSION;
	public int m_dataLen = 0;
	
	private Logger log = LoggerFactory.getLogger(TcpPack.class);


	public static TcpPack getPackByHeader(String a_head){
		Logger log = LoggerFactory.getLogger(TcpPack.class);
		
		if(!a_head.startsWith(PACK_SIGN)){
			log.debug("收到数据包，但是包头错误!" + a_head);	
			return null;
		}
		
		// 解包
		String[] a_heads = a_head.split("/");
		if(a_heads.length < 3){
			log.debug("收到数据包，但是包头错误!" + a_head);
			return null;
		}
		
		int a_dataLen;
		try{
			a_dataLen = Integer.parseInt(a_heads[2].trim());
		}catch(NumberFormatException e){
			log.debug("收到数据包，但是包头错误!" + a_head);
			return null;
		}
		// The upper bound keeps getTotalLength (length + 24) from overflowing int.
		if(a_dataLen < 0 || a_dataLen > Integer.MAX_VALUE - HEAD_LEN){
			log.debug("收到数据包，但是包头错误!" + a_head);
			return null;
		}
		
		// The pack starts empty; the decoder fills the map from the JSON body.
		TcpPack a_pack = new TcpPack();
		a_pack.version = a_heads[1];
		a_pack.setDataLength(a_dataLen);
		
		return a_pack;
	}
	
	/** 打包 */
	public byte[] encode(){
		StringBuffer a_head = new StringBuffer("");
		// 封包
		
		a_head.append(PACK_SIGN).append("/").append(VERSION).append("/");
		//  打包数据---
		 String a_json_str = new  Gson().toJson(this);
		try {
			// The length is counted in UTF-8 bytes, not characters, because the receiver slices
			// bytes. For example, an 18-byte body gives "[[@#$%]]/1.0/18/" (16 chars) plus 8
			// spaces of padding.
			a_head.append( a_json_str.getBytes("utf-8").length).append("/");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		};
		while(a_head.length() < HEAD_LEN){
			a_head.append(" ");
		}
		
		byte[] a_writBuf = null ;
		
		try {
			a_writBuf = a_head.append(a_json_str).toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return a_writBuf;
	}	
	
	public String getAction(){
		return this.get("action");
	}
	
	public void setAction(String a_action){
		this.put("action", a_action);
	}
	
	public String getMethod(){
		return this.get("method");
	}
	
	public void setMethod(String a_action){
		this.put("method", a_action);
	}

	
	public int getDataLength() {
		return m_dataLen;
	}

	public void setDataLength(int dataLength) {
		this.m_dataLen = dataLength;
	}

	public int getTotalLength(){
		return m_dataLen + TcpPack.HEAD_LEN;
	}
	
	public void setJsonParam(String a_jsonParam){
		this.put("jsonParam", a_jsonParam);
	}
	
	public String getJsonParam(){
		return this.get("jsonParam");
	}
	
	// test
	public static void main(String[] args){
		
		// Prints the Gson JSON of a pack with a data length set, for manual checking.
		TcpPack a_pack = new TcpPack();
		a_pack.setDataLength(12);
		a_pack.version = "1.0";
		String a_test  =new  Gson().toJson(a_pack);
		System.out.println(a_test); 
	}
}
