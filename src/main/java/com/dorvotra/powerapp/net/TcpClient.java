/*
 * Wraps one socket and turns its byte stream into TcpPack objects. connect opens the socket with a
 * 10 s connect timeout and a per-read timeout. readPack gathers bytes in mBuffer until decodePack
 * can cut a full header plus JSON body, keeping any extra bytes for the next call. On a read
 * timeout it queues a heartbeat through the TcpCenter singleton and returns null. disconnect
 * closes the socket and sets mNeedClose, so reads then return null and writes are refused.
 */
package com.dorvotra.powerapp.net;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpClient {
	private Socket mSock = null;
	/**
	 * Holds bytes received but not yet used up as a complete packet, carried across readPack
	 * calls.
	 */
	private ByteArrayOutputStream mBuffer = new   ByteArrayOutputStream ();
	private InputStream mIs = null;
	private OutputStream mOs = null;
	
	private Logger log = LoggerFactory.getLogger(TcpClient.class);

	private String mIp;
	private int mPort;
	private int mTimeout;

	/**
	 * Set by disconnect; it makes readPack return null instead of throwing and makes writePack
	 * return false.
	 */
	private volatile boolean mNeedClose = false;
	
	public TcpClient(String a_ip, int a_port, int a_timeout){
		this.mIp = a_ip;
		this.mPort = a_port;
		this.mTimeout = a_timeout;
	} 
	
	public void connect(){
		// A client connects only once; the center creates a new TcpClient for each reconnect.
		if(this.mSock != null){
			return;
		}
		mNeedClose = false;
		
		try {
			log.debug("try to connect to server...");
			this.mSock  =new Socket();
			InetSocketAddress ia =new InetSocketAddress(this.mIp, this.mPort);
			// mTimeout then bounds each blocking read, and its expiry drives the heartbeat.
			mSock.connect(ia, 10000);
			mSock.setSoTimeout(this.mTimeout);
			this.mIs = this.mSock.getInputStream();
			this.mOs = this.mSock.getOutputStream();
			log.debug("connected ok");
		} catch (Exception e) {
			log.debug("connected failed, " + e.getMessage() );
			this.mSock = null;
			// The failure is wrapped as unchecked so the center's reader loop catches it and
			// retries.
			throw new RuntimeException(e);
		}	

	};
	
	public void disconnect(){
		if(mSock == null)
			return;
		mNeedClose = true;
		try {
			mSock.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mSock = null;
	}
	
	public TcpPack readPack(){
		while(mNeedClose == false){
			try{				
				byte[] a_buf = new byte[2048];
				int a_len = 0;
				// 缓冲中剩余的数据先解包
				if(mBuffer.size() > 0){
					TcpPack a_left = decodePack(mBuffer.toByteArray(), mBuffer.size());
					if(a_left != null) return a_left;
				}
				
				try{
					a_len = mIs.read(a_buf);
					TcpPack a_pack = null;
					
					// With leftover bytes, the new chunk is appended and the combined data
					// decoded; if that is still incomplete the loop reads again.
					if(mBuffer.size() > 0){
						mBuffer.write(a_buf, 0, a_len);
						a_pack = decodePack(mBuffer.toByteArray(), mBuffer.size());
						
					}else{
						// The chunk is decoded in place and copied into the buffer only when it
						// holds no full packet.
						a_pack = decodePack(a_buf, a_len);
						if(a_pack == null){
							mBuffer.write(a_buf, 0, a_len);
							continue;
						}
					}
					
					if(a_pack != null){
						return a_pack;
					}

				} catch (SocketTimeoutException e){
					// 发送一个空心跳包
					sendHeart();
					// Leaving the loop returns null, which the center counts as one missed reply.
					break;
				}
				
				
			} catch (Exception e) {
				// After disconnect, errors from the closed socket are expected and yield null;
				// other errors propagate so the center reconnects.
				if(mNeedClose == false)
					throw new RuntimeException(e);
				else
					return null;
			}
		}

		return null;
	}
	
	// 解包
	private TcpPack decodePack(byte[] a_buf, int a_len) throws IOException{
		TcpPack a_pack = null;
			// 没有包头或无法组成包头
			if(a_len < TcpPack.HEAD_LEN){
				return null;
			}
			String a_headStr = new String(a_buf, 0, TcpPack.HEAD_LEN).trim();
			a_pack = TcpPack.getPackByHeader(a_headStr);
			// 没有组成包，重置取包
			if(a_pack == null){
				mBuffer.reset();
				return null;
			}
			
			// 收到的数据不完整
			if(a_len < a_pack.getTotalLength()){
				return null;
			}
			
			String a_jsonDataStr = new String(a_buf, TcpPack.HEAD_LEN, a_pack.getDataLength());
			
			Map a_map = null;
			try{
				// 防止意外情况乱解析，导致开发问题难查
				a_map = new Gson().fromJson(a_jsonDataStr, Map.class);
			}catch(Exception e){
				log.error("解包时异常，无法转换JSON: " + a_jsonDataStr);
				mBuffer.reset();
				return null;			
			}
			
			a_pack.putAll(a_map);
		
		// a_buf is either the read array or the copy returned by toByteArray, so resetting mBuffer
		// before copying the tail loses nothing. With 200 bytes and a 124-byte packet, the last 76
		// stay buffered for the next readPack.
		if(a_pack.getTotalLength() < a_len){
			// 有多出来的数据使用剩下的位进行缓冲
			mBuffer.reset();
			mBuffer.write(a_buf, a_pack.getTotalLength(), a_len - a_pack.getTotalLength());
		}else{
			// 数据已全部取完，清空缓冲
			mBuffer.reset();
		}
		
		return a_pack;

	}
	
	private void sendHeart(){
		log.debug("读超时，向服务器发送心跳");
		TcpPack a_req = new  TcpPack();
		a_req.setAction("heart");
		// The heartbeat is queued through the center so the writer thread sends it; this reader
		// never writes to the socket.
		TcpCenter.getInstance().sendPack(a_req);
	}
	
	
	public boolean writePack(TcpPack a_pack){
		// Returns false when there is no stream, after disconnect, or if the write throws; the
		// center re-queues the packet on false.
		if(this.mOs == null || mNeedClose)
			return false;
		
		try {
			this.mOs.write(a_pack.encode());
			return true;
		} catch (Exception e) {	
		}
		
		return false;
	}
}
