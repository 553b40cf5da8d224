/*
 * Drives a VPN SDK login for page script and reports results through PowerVpn.onReturn with 1 or 0
 * and a message. login only stores the server, port and credentials and asks the sid's
 * WindowActivity to log in; loginByActivity initialises the SDK once, resolves the server address
 * and calls vpnInit. The SDK answers through vpnCallback, which submits the name and password with
 * doVpnLogin and reports success on the matching event. Every message goes to the page of the last
 * sid that called login.
 */
package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.garsadex.ssl.IVpnDelegate;
import com.garsadex.ssl.SFException;
import com.garsadex.ssl.GarsadexAuth;
import com.garsadex.ssl.common.VpnCommon;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PowerVpn extends BaseService implements IVpnDelegate {
	
	/**
	 * Target page for every callJS message; only login sets it, so callbacks report to that page.
	 */
	private int mLastSid = 0;
	/**
	 * Set before init and cleared again if init throws, so a failed init is retried on the next
	 * call.
	 */
	private boolean mBinited = false;
	private InetAddress				m_iAddr		= null;		
	private String mIP = "";
	private String mUser = "";
	private String mPassword = "";
	private int mPort = 0;
	/**
	 * Set after vpnLogin returns true and cleared by doVpnLogout, which skips the SDK logout when
	 * this is false.
	 */
	private boolean mBLogined = false;
	
	@JavascriptInterface
	public void login(int sid, String ip, int port, String user, String password) {
		mLastSid = sid;
		mIP = ip;
		mUser = user;
		mPassword = password;
		mPort = port;
		WindowActivity activity = (WindowActivity) getActivity(sid);
		activity.vpnLogin();
	}
	
	@JavascriptInterface
	public void logout(int sid) {
		WindowActivity activity = (WindowActivity) getActivity(sid);
		activity.vpnLogout();
	}
	
	public void doVpnLogout() {
		if (!mBLogined) return;
		mBLogined = false;
		GarsadexAuth auth = GarsadexAuth.getInstance();
		auth.vpnLogout();
	}
	
	public void loginByActivity( Activity activity ){
		if ( !mBinited ) {
			mBinited = true;
			GarsadexAuth auth = GarsadexAuth.getInstance();
			
			try {
				auth.init(activity, this, 1);
				
				final int HttpToGarsadexWEBTimeOUT		= 25;
				auth.setLoginParam("Auth.Connect.timeout",
						String.valueOf(HttpToGarsadexWEBTimeOUT));

			} catch (SFException e) {
				mBinited = false;
				callJS(false, "初始化 vpn 组件失败:" + e.getMessage());
				return;
			}
		}
		
		GarsadexAuth auth = GarsadexAuth.getInstance();		
		
		// Cleared first so a failed lookup leaves null, which the check below reports.
		m_iAddr = null;
		
		// 在子线程中解析服务器地址，并等待其完成
		Thread thread = new Thread(new Runnable(){
			@Override
		    public void run() {
				try {
					m_iAddr = InetAddress.getByName( mIP );
				} catch (UnknownHostException e) {
					callJS(false, "转换vpn地址失败，ip: " + mIP);
				}
		    }
		});

		thread.start();
		try {
			// join makes the caller wait for the lookup, since vpnInit needs the address; an
			// interrupt leaves the null check to decide.
			thread.join();
		} catch (InterruptedException e1) {
		}
		
		// A failed lookup can send two messages, one from the thread and this one.
		if ( m_iAddr == null || m_iAddr.getHostAddress() == null ) {			
			callJS(false, "vpn服务器地址信息解析失败");
			return;
		}
		
		int ioutRet = 0;
		// vpnInit takes the resolved address converted to a long by VpnCommon.ipToLong, plus the
		// stored port; a false return is reported with the SDK's error code.
		if(false == auth.vpnInit( VpnCommon.ipToLong( m_iAddr.getHostAddress() ), mPort)){
			ioutRet = auth.vpnGeterr();
			
			callJS(false, "vpn初始化失败，错误代码：" + ioutRet);
			return;
		}
	}
	
	private void doVpnLogin() {
		GarsadexAuth auth = GarsadexAuth.getInstance();
		auth.setLoginParam("NamePasswordAuth.name", mUser);
		auth.setLoginParam("NamePasswordAuth.password", mPassword);
		boolean ret =  auth.vpnLogin(1);
		if (!ret) {
			callJS(false, "VPN登录失败!");
			return;
		}
		mBLogined = true;
	}
	
	/**
	 * errStr is placed between single quotes, so callJS(false, "x") runs
	 * javascript:PowerVpn.onReturn(0,'x');.
	 */
	private void callJS(boolean result, String errStr) {
		StringBuffer sBuf = new StringBuffer();
		sBuf.append("javascript:PowerVpn.onReturn("); 	
		sBuf.append( (result) ? "1": "0");
		sBuf.append(",'");
		sBuf.append(errStr);
		sBuf.append("');");
		WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(mLastSid);
		WindowActivity activity = (WindowActivity) getActivity(mLastSid);
		activity.execScript(webView, sBuf.toString());
	}
	
	@Override
	public void vpnCallback(int nResult, int event) {
		GarsadexAuth auth = GarsadexAuth.getInstance();		
		// Results 1 and 2 continue the login, while -1, -2, -3 and 4 end it with a message; any
		// other value is ignored.
		switch( nResult ) {
		case -1:
			callJS(false, "VPN认证失败:" + auth.vpnGeterr());
			break;
		case 1:
			doVpnLogin();
			break;
		case -2:
			callJS(false, "VPN 初始化失败，错误信息:" + auth.vpnGeterr());
			break;
		case -3:
			callJS(false, "VPN "+ "RESULT_VPN_L3VPN_FAIL" + auth.vpnGeterr());
			break;
		case 4:
			callJS(false, "VPN " + "登录取消");
			break;
		case 2:
			switch (event) {
			case 17: {
				// Success is reported only when getModuleUsed returns 1; otherwise this event
				// passes without a message.
				if (GarsadexAuth.getInstance().getModuleUsed() == 1) {
					callJS(true, "VPN登录成功");
				}
				break;
			}
			case 2:
				break;
			default:
				// 其余事件需继续进行登录认证
				doVpnLogin();
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void reloginCallback(int eventType, int reloginRet) {
	}

	@Override
	public void vpnRndCodeCallback(byte[] rndCode) {
	}

}
