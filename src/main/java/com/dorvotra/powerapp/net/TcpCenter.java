/*
 * Keeps one long-lived TCP connection to a configured server and fans received data out to
 * registered TcpEvent listeners. A reader thread repeatedly builds a TcpClient, connects,
 * announces "online" and dispatches each non-heartbeat pack; when the session drops it announces
 * "offline" and reconnects. A writer thread drains a shared queue that sendPack fills, and it puts
 * a packet back at the head when a write fails. The static start must store the address before the
 * threads run, and stop flags both loops, interrupts the threads and closes the socket.
 */
package com.dorvotra.powerapp.net;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpCenter {
	// 保存线程
	private Thread mReadThread = null;
    private Thread mWriteThread = null;

	// 客户端对象的引用
	private volatile TcpClient mClient = null;
	/**
	 * The reader notifies this monitor right after each successful connect, and the writer waits
	 * on it while no client exists yet.
	 */
	private Object mClientOnlineSingle = new Object();
	private Logger logger = LoggerFactory.getLogger(TcpCenter.class);

	/**
	 * The listener list is also the lock for add, remove and the indexed reads done during
	 * dispatch.
	 */
	private List<TcpEvent> mReciver = null;
	private List<TcpPack> mWriteQueue = null;
	
	/**
	 * The writer waits on this monitor while the queue is empty; sendPack notifies it after
	 * enqueuing.
	 */
	private Object mWriteSignal = new Object();
	// 服务器信息
	private String mServerIP;
	private int mServerPort ;
	
	/**
	 * Set by _stop and cleared by start; both worker loops test it to exit, and the reader's
	 * exception handler returns on it instead of retrying.
	 */
	private volatile boolean mNeedClose = false;

	
	// 系统事件:
	private boolean mBOnline = false;
	public final String IMEVENT_DATA =  "data";
	public final String IMEVENT_ONLINE = "online";
	public final String IMEVENT_OFFLINE = "offline";
	public final String IMEVENT_KICKOFF = "kickoff";
	
	/** 返回给所有用户的事件 */
	public void onGetPack(TcpPack a_pack){

		// Each listener is fetched under the lock with the index checked again against the current
		// size, so a listener removed mid-dispatch yields null and is skipped, while the callback
		// runs outside the lock. Only the pack's "jsonParam" entry is delivered, under the "data"
		// event.
		for (int i = 0; i < mReciver.size(); i++) {
			TcpEvent a_reciver ;
			
			synchronized (mReciver) {
				a_reciver = i < mReciver.size() ? mReciver.get(i) : null;
			}
			
			if(a_reciver != null)
				a_reciver.onTcpEvent(IMEVENT_DATA, a_pack.getJsonParam());
		}
	}
	
	/** 返回网络事件 */
	public void onNetEvent(String a_event, String a_msg){

		// Uses the same locked, index-checked dispatch as onGetPack, passing the given event name
		// and message through unchanged.
		for (int i = 0; i < mReciver.size(); i++) {
			TcpEvent a_reciver ;
			
			synchronized (mReciver) {
				a_reciver = i < mReciver.size() ? mReciver.get(i) : null;
			}
			
			if(a_reciver != null)
				a_reciver.onTcpEvent(a_event, a_msg);
		}
	}	
	// 私有构造函数
	private TcpCenter(){
		mWriteQueue = new ArrayList<TcpPack>();
		mReciver = new ArrayList<TcpEvent>();
	}
	
	// 这里提供了一个供外部访问本class的静态方法，可以直接访问
	private static TcpCenter mInstance;
	/**
	 * Created lazily on the first call; later calls return that instance, which holds the address
	 * that start stores.
	 */
	public static TcpCenter getInstance() {
		if (mInstance == null) {
			mInstance = new TcpCenter();
		}
		return mInstance;
	}

	/*
	 * 启动长连接服务, server为网络地址或IP,port为端口
	 */
	public static void start(String server, int port){
		// The address and port must be set before start launches the threads, because the reader
		// reads them each time it builds a TcpClient.
		TcpCenter center =TcpCenter.getInstance();
		center.setmServerIP(server);
		center.setmServerPort(port);
		center.start();
	}
	/*
	 * 停止长连接服务
	 */
	public static void stop(){
		TcpCenter center =TcpCenter.getInstance();
		center._stop();
	}

	/**  启动客户端 */
	private void start(){
		// Clearing the flag lets the center run again after a stop.
		mNeedClose = false;
		
		logger.debug("start tcp service, ip:" + this.getmServerIP() + ", port:" + this.getmServerPort());
		this.mReadThread = new Thread(this.tcpReader);
		this.mReadThread.start();
		this.mWriteThread = new Thread(this.tcpWriter);
		this.mWriteThread.start();
	}
	
	private void _stop(){
		// The flag goes first so the loops exit; the interrupts wake threads in sleep or wait, and
		// closing the socket makes a blocked read fail. Each join waits at most 500 ms before the
		// thread reference is dropped.
		this.mNeedClose = true;
		if(this.mReadThread != null)
			this.mReadThread.interrupt();
		if(this.mWriteThread != null)
			this.mWriteThread.interrupt();
		
		try {
			TcpClient a_client = this.mClient;
			if(a_client != null)
				a_client.disconnect();
			if(this.mReadThread != null)
				this.mReadThread.join(500);
			this.mReadThread = null;
			if(this.mWriteThread != null)
				this.mWriteThread.join(500);
			this.mWriteThread = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/** 绑定接收器 */
	public void bindReciver(TcpEvent reciver){
		synchronized (mReciver) {
			this.mReciver.add(reciver);
		}
	}
	
	/*  取消绑定接收器 */
	public void unbindReciver(TcpEvent reciver){
		synchronized (mReciver) {
			this.mReciver.remove(reciver);
		}
	}
	
	
	
	/* 
	 * 以下为线程方法
	 */
	private Runnable tcpReader = new Runnable(){
		public void run() {
			while(mNeedClose == false){
				try{
					// Each pass discards any previous client and builds a new one with a 15000 ms
					// read timeout; a failed connect throws a RuntimeException, which is handled
					// below.
					if(mClient != null)
						mClient.disconnect();
					mClient = null;
					mClient = new TcpClient(getmServerIP(), getmServerPort(), 15000);
					mClient.connect();
		
					// Wakes the writer if it is waiting for a client to exist.
					synchronized(mClientOnlineSingle){
						mClientOnlineSingle.notify();
					};
					onNetEvent(IMEVENT_ONLINE, "");
					mBOnline = true;
					// Counts consecutive null reads. readPack returns null after a read timeout,
					// once it has queued a heartbeat, so four timeouts in a row (about 60 s with
					// no data) end the session and start a reconnect; any received pack resets the
					// count.
					int a_timeOut = 0;
					while(true){
						TcpPack a_pack = mClient.readPack();
						if(a_pack != null){
							a_timeOut = 0;
		
							// Heartbeat replies only reset the counter and are not passed to
							// listeners.
							if("heart".equals(a_pack.getAction())){
							}else{
								onGetPack(a_pack);	
							}
						}else{
							a_timeOut += 1;
							if(a_timeOut > 3){
								logger.debug("客户端在指定的次数内无法收到服务器应答，客户端掉线");
								break;
							}
						}
					}
				} catch(RuntimeException e){
					// Exceptions from connect or readPack land here: when stopping, the thread
					// exits, and otherwise it waits 5 s before reconnecting.
					if(mNeedClose){
						return;
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				
				// Offline is announced once for each session that reached online, whether it ended
				// by timeout or by exception.
				if(mBOnline){
					mBOnline = false;
					onNetEvent(IMEVENT_OFFLINE, "");
				}

			}

		}		
	};
	
	private Runnable tcpWriter = new Runnable(){
		public void run() {
			while(mNeedClose == false){
				// Before a client exists, the writer waits up to 50 s for the reader's notify.
				if(mClient == null){
					try {
						synchronized(mClientOnlineSingle){
							mClientOnlineSingle.wait(50000);
						}
					} catch (InterruptedException e) {
						continue;
					}
				}
				
				TcpPack a_req = null;
				// Packets leave in the order they were queued.
				synchronized(mWriteQueue){
					if(mWriteQueue.size() > 0) a_req = mWriteQueue.remove(0);
				}
				if(a_req == null){
					try {
						synchronized(mWriteSignal){
							// Emptiness is checked while holding mWriteSignal, so a sendPack that
							// adds after this check cannot notify until wait has released the
							// lock, and no wakeup is lost; the loop then retries the dequeue.
							if(mWriteQueue.isEmpty())
								mWriteSignal.wait();
							continue;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
				}
				logger.debug("write tcp pack:" + a_req.toString());
				// A failed write puts the packet back at the head so order is kept, then the
				// writer pauses 5 s (or until interrupted) while the reader reconnects.
				if(mClient.writePack(a_req) == false){
					// 写失败，重新放到队列头部等待下次发送
					synchronized(mWriteQueue){
						mWriteQueue.add(0, a_req);
					}
					if(mNeedClose)
						return;
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
					continue;
				}					
				
			}

		}		
	};
	
	/** 发送一个包 */
	public void sendPack(TcpPack a_req){
		// Two separate locks are used: the queue lock guards the list, and the signal lock is
		// taken only to notify the writer.
		synchronized(mWriteQueue){
			mWriteQueue.add(a_req);
		}
		synchronized(mWriteSignal){
			mWriteSignal.notify();
		}
	}
	public String getmServerIP() {
		return mServerIP;
	}
	public void setmServerIP(String mServerIP) {
		this.mServerIP = mServerIP;
	}
	public int getmServerPort() {
		return mServerPort;
	}
	public void setmServerPort(int mServerPort) {
		this.mServerPort = mServerPort;
	}
}
