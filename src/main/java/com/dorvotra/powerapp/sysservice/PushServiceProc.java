/*
 * Fetches push messages in two ways and shows each one as a status-bar notification. start reads
 * the app code and device id and registers this object for the TCP center's events. It then
 * connects to the configured host and port and starts a thread that runs run, an endless HTTP
 * polling loop. Long-connection events arrive through onTcpEvent: an online event sends the login
 * packets, and a data event is parsed into one NotifyBean. Both paths end in notifyMsg, which uses
 * the message type as the notification id.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.net.TcpCenter;
import com.dorvotra.powerapp.net.TcpEvent;
import com.dorvotra.powerapp.net.TcpPack;
import com.dorvotra.powerapp.service.HttpData;
import com.dorvotra.powerapp.service.PowerWidgetOne;
import com.dorvotra.powerapp.service.utils.NetClient;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushServiceProc implements Runnable,TcpEvent{
	
	private PushService mPushService = null;
	private Thread mThread = null;
	private Logger logger = LoggerFactory.getLogger(PushService.class);
	
	/**
	 * Set in start before the TCP connection opens, then read by pushLogin to build the login
	 * packets.
	 */
	private String imei = "";
	private String appCode = "";
	
	public PushServiceProc(PushService pushService)
	{
		mPushService = pushService;
	}
	
	public void start()
	{
		//取系统参数
		appCode = mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.app_code"));
		//取设备串号
		imei = ((PowerWidgetOne)PowerApplication.getInstance().getServiceManagerInstance().getService("pexWidgetOne")).getDeviceIDin(mPushService);
		logger.debug("push imei="+imei);
		//传输服务初始化
		TcpCenter.getInstance().bindReciver(this);
		//与服务器链接
		TcpCenter.start(mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.push_ip")), 
				Integer.parseInt(mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.push_port"))));
		//短链接轮询
		mThread = new Thread(this);
		mThread.start();
	}
	
	public void run() {
		//短链接推送url
		String pullUrl = mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.push_url"));
		//取appcode
		String appcode =mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.app_code"));
		//默认间隔时间(秒)
		long sleeptime = Long.parseLong(mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.default_sleep")));
		
		HttpData hd = new HttpData();
		hd.headerJsonString = "{\"User-Agent\":\"PowerApp Mobile\",\"X-Requested-With\":\"XMLHttpRequest\",\"Content-Type\":\"application/x-www-form-urlencoded; charset=UTF-8\"}";
		// Each round posts the same two form fields, appcode and imei.
		hd.mapPostData.put("appcode", appcode);
		
		//取设备串号
       	
       	
       	String deviceid = ((PowerWidgetOne)PowerApplication.getInstance().getServiceManagerInstance().getService("pexWidgetOne")).getDeviceIDin(mPushService);
        		
        hd.mapPostData.put("imei", deviceid);
        
        NetClient nc = new NetClient();
        Gson gs = new Gson();
		while (true)
		{
			try
			{
				//取服务器消息推送
				NotifyRet ret ;
				StringBuffer sb = new StringBuffer();
				nc.doPost(pullUrl, hd.getMapHeader(), hd.mapPostData, hd.timeout, sb);
				// The reply is an envelope whose data part is parsed a second time as NotifyRet;
				// only retCode "1" is handled, and any other code just waits and polls again.
				AJAX_RET ajaxRet = gs.fromJson(sb.toString(), AJAX_RET.class);
				if ("1".equals(ajaxRet.getRetCode()))
				{
					ret = gs.fromJson(ajaxRet.getData(), NotifyRet.class);
					// A reply without a delay (zero) keeps the interval used so far.
					if (ret.getDelay() > 0)
						sleeptime = ret.getDelay(); //刷新时间决定
					if (ret.getMsglist() != null)
					{
						for (NotifyBean nb : ret.getMsglist())
						{
							// A count above 1 replaces the text with a summary: count 3 with type
							// name X gives 您收到了(3)条X消息. A count of 0 or 1 shows the message text
							// as sent.
							if (nb.getJsq() >1)
							{
								// The type string becomes the notification id, so a new message of
								// the same type replaces the one already shown.
								notifyMsg(Integer.parseInt(nb.getNotifytype()), nb.getMsgtitle(), "您收到了(" + nb.getJsq() +")条" + nb.getTypename() + "消息",nb.getMsgparam());
							}
							else
							{
								notifyMsg(Integer.parseInt(nb.getNotifytype()), nb.getMsgtitle(), nb.getMsg(),nb.getMsgparam());
							}
						}
					}			
				}
				//睡眠若干秒
				sleep(sleeptime*1000);
			}catch(RuntimeException e)
			{
				try
				{
					Thread.sleep(sleeptime*1000);
				}catch(InterruptedException ex)
				{
				}
			}
		}
		
	}

	/**
	 * Builds a notification that plays the default sound and clears itself when tapped. The id is
	 * both the notification id and the PendingIntent request code; with FLAG_UPDATE_CURRENT, a
	 * second message with the same id updates the pending intent's extras as well.
	 */
	private void notifyMsg(int id,String title,String text,String msgparam) {
        NotificationManager nm1 = 
            (NotificationManager) mPushService.getSystemService(Context.NOTIFICATION_SERVICE);
        int notif= PowerApplication.getInstance().getRserviceInstance().getRID("R.drawable.ic_launcher");
        long when = System.currentTimeMillis();

        Notification n = new Notification();
        n.icon = notif;
        n.when = when;
        n.defaults = Notification.DEFAULT_SOUND;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent=null;
        
        
        // When msgparam is JSON with cmd BROWSE_WEB and a param address whose scheme is http or
        // https, tapping opens that address in a browser.
        if (msgparam != null && !"".equals(msgparam))
        {
        	try
        	{
        		Gson gs = new Gson();
        		@SuppressWarnings("rawtypes")
				Map m = gs.fromJson(msgparam, Map.class);
        		if (m.containsKey("cmd") && "BROWSE_WEB".equalsIgnoreCase((String)m.get("cmd")))
        		{
        			String param = (String)m.get("param");
        			if (param != null && !"".equals(param))
        			{
        				Uri uri = Uri.parse(param);
        				String scheme = uri.getScheme();
        				if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
        				{
        					intent = new Intent(Intent.ACTION_VIEW,uri);
        					intent.addCategory(Intent.CATEGORY_BROWSABLE);
        				}
        			}
        			
        		}
        	}catch(Exception ex)
        	{
        		//有异常直接忽略，后面使用默认的Intent
        	}
        }
        // Every other case, including bad JSON, another cmd, an empty param or another scheme,
        // opens the splash screen.
        if (intent == null)
        {
        	intent = new Intent(mPushService, SplashActivity.class);
        }
        // The raw parameter string is attached to whichever intent was chosen, under this key.
        intent.putExtra("POWER_NOTIFY_MESSAGE_PARAM", msgparam);
        PendingIntent contentIntent = PendingIntent.getActivity(
        		mPushService, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The layout and view ids are found by name through RService, so init must already have
        // run for this package.
        RemoteViews rv=new RemoteViews(mPushService.getPackageName(),PowerApplication.getInstance().getRserviceInstance().getRID("R.layout.powerapp_notifybar"));        
        rv.setTextViewText(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.textViewTitle"),title);
        rv.setTextViewText(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.textViewInfo"),text);

        n.contentView= rv;
        n.contentIntent = contentIntent;
        nm1.notify(id, n);
        
    }
	
	private void sleep(long ms)
	{
		//睡满指定时长，被中断后继续睡剩余时间
		Date d = new Date();
		long startt = d.getTime();
		// Time left is measured from the first start, not per call: for 60000 ms with an interrupt
		// at 20000 ms, leftms becomes 40000 and the loop sleeps again.
		long leftms = ms;
		while (true)
		{
			try{
				Thread.sleep(leftms);
			}catch(InterruptedException ex)
			{
				//如果异常说明应该检查一下是否改变了
			}
			Date d2 = new Date();
			long endtime = d2.getTime();
			
			leftms = startt+ms-endtime;
			if (leftms <= 0)
				break;
		}
	}

	//当长链接上收到服务器端发的信息
	public void onTcpEvent(String eventtype, String postdata) {
		// Called by TcpCenter after start has bound this object; any event type other than online
		// or data is just logged.
		logger.debug("收到服务器下发推送数据包:"+postdata);
		if ("online".equals(eventtype))
		{
			pushLogin();
		}
		else if ("data".equals(eventtype)) //说明是普通指令
		{
			onGetServerCmd(postdata);
		}
	}
	//在长链接上登陆
	private void pushLogin()
	{
		logger.debug("in pushLogin");
		
		//注册登陆
		TcpPack pack = new TcpPack();
		pack.setAction("login");
		pack.setMethod("");
		// The user code joins the app code and device id with a hyphen, so app code A and device
		// id 123 give A-123.
		pack.setJsonParam("{\"userCode\":\""+this.appCode+"-"+this.imei+"\"}");
		TcpCenter.getInstance().sendPack(pack);
		
		//申明为数据客户端
		pack = new TcpPack();
		// The second packet is sent on the same connection after login and asks the server to push
		// messages for this app code and device.
		pack.setAction("pushService");
		pack.setMethod("triggerPush");
		pack.setJsonParam("{\"appcode\":\""+this.appCode+"\",\"imei\":\""+this.imei+"\"}");
		TcpCenter.getInstance().sendPack(pack);
	}
	
	
	private void onGetServerCmd(String retString)
	{
		
		Gson gs = new Gson();
		NotifyBean nb = gs.fromJson(retString, NotifyBean.class);
		// Uses the same rule as the poll loop: a count above 1 shows a summary instead of the
		// message text.
		notifyMsg(Integer.parseInt(nb.getNotifytype()), nb.getMsgtitle(), nb.getJsq() >1 ? "您收到了(" + nb.getJsq() +")条" + nb.getTypename() + "消息" : nb.getMsg(),nb.getMsgparam());
		
	}

}
