/*
 * Wraps the Apache HTTP client for plain and TLS requests. The constructor registers http on port
 * 80 and https on port 443 in one scheme registry. Each request method then builds its own client
 * and thread-safe connection manager on that registry. doGet and doPost put the UTF-8 body into
 * the caller's StringBuffer and turn any failure, including a non-200 status, into a
 * RuntimeException. downloadFile and uploadFile report failure by returning false and pass
 * progress percentages to a FileProcess, which downloadFile also polls to stop early.
 */
package com.dorvotra.powerapp.service.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NetClient {
	/**
	 * Shared by every request made through this instance. If any setup step in the constructor
	 * throws, the exception is only printed and neither scheme is registered.
	 */
	SchemeRegistry schReg = null;
	public  NetClient()
	{
		schReg = new SchemeRegistry();
		try
		{
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// 使用系统默认的证书校验
			sslcontext.init(null, null, null);
		
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with null gives an empty key store, which is passed to the parent
			// constructor; the subclass takes its sockets from sslcontext instead.
			trustStore.load(null, null);
		
			SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore,sslcontext);
		
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", sf, 443));		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Returns the status code, which can only be 200 because any other status throws. mapAddHeader
	 * must be non-null here.
	 */
	public int doGet(String url, Map<String,String> mapAddHeader, int timeout, StringBuffer sbRet)
	{
		HttpGet httpGet = new HttpGet(url);
		try
		{
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams
					.setUseExpectContinue(params, true);			
		
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schReg);
			HttpClient httpclient = new DefaultHttpClient(ccm, params);
							
			Set<String> set = mapAddHeader.keySet();
			Iterator it = set.iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				httpGet.addHeader(key, mapAddHeader.get(key));
			}
			
			// Only the socket read timeout is set, in milliseconds; the connect timeout keeps the
			// client's default.
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout);
			HttpResponse response = httpclient.execute(httpGet);
	
	        
			int statusCode = response.getStatusLine().getStatusCode();
			
	
			// Any status other than 200, even 201 or 204, ends the call with an exception.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			} else {
				throw new RuntimeException("向服务器发起doGet请求失败，url:" +url +", 返回："+response.getStatusLine().getStatusCode());
			}
	
			// 取得返回的数据
			HttpEntity entity = response.getEntity();
			
			byte[] buff;
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 
			byte[] readBuffer = new byte[2048];
			int len=0;		
			
			 InputStream is = entity.getContent();

			// Reads 2048-byte chunks until read returns -1, holding the whole body in memory
			// before decoding it.
			for(len=is.read(readBuffer,0,2048);len>0;len=is.read(readBuffer,0,2048))
			{
				outputStream.write(readBuffer,0,len);
			}
			
			buff = outputStream.toByteArray();
			// The bytes are decoded as UTF-8 whatever charset the response declares, then appended
			// after whatever sbRet already holds.
			sbRet.append(new String(buff,0,buff.length,"utf-8"));
			return statusCode;
		} catch (Exception e) {
			// The cause is kept so callers can reach the original I/O or protocol error. The
			// non-200 exception thrown above gets wrapped a second time here.
			throw new RuntimeException("调用Http请求时发生异常, url:" + url +", msg: "+ e.getMessage(), e);
		}

	}
	/**
	 * Sends mapData as a UTF-8 application/x-www-form-urlencoded body, with pairs in the map's
	 * iteration order. For example, {a=1, b=x y} becomes a=1&b=x+y, and an empty map sends an
	 * empty form. Both maps must be non-null.
	 */
	public int doPost(String url, Map<String,String> mapAddHeader, Map<String,String> mapData, int timeout, StringBuffer sbRet )
	{
		HttpPost httpPost = new HttpPost(url);
		try
		{
			int statusCode = 200;
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams
					.setUseExpectContinue(params, true);			
		
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schReg);
			HttpClient httpclient = new DefaultHttpClient(ccm, params);
			
			
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout);	
								
			//模拟Header
			
			Set<String> set = mapAddHeader.keySet();
			Iterator it = set.iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				httpPost.addHeader(key, mapAddHeader.get(key));
			}
	
			// 构建UrlEncodedFormEntity
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();

			set = mapData.keySet();
			it = set.iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				params1.add(new BasicNameValuePair(key, mapData.get(key)));

			}

			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params1,
					"UTF-8");

			// 把Entity加入到post
			httpPost.setEntity(formEntity);

			HttpResponse response = httpclient.execute(httpPost);
			statusCode = response.getStatusLine().getStatusCode();
			// Same rule as doGet: only 200 goes on to read the body.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			} else {
				throw new RuntimeException("向服务器发起doPost请求失败，url:" +url +", 返回："+response.getStatusLine().getStatusCode());
			}
			
			

			// 取得返回的数据
			HttpEntity entity = response.getEntity();
			
			byte[] buff;
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 
			byte[] readBuffer = new byte[2048];
			int len=0;		
			

			
			 InputStream is = entity.getContent();

			for(len=is.read(readBuffer,0,2048);len>0;len=is.read(readBuffer,0,2048))
			{
				outputStream.write(readBuffer,0,len);
			}
			
			buff = outputStream.toByteArray();
			sbRet.append(new String(buff,0,buff.length,"utf-8"));
			return statusCode;
		}
		catch(Exception e)
		{
			throw new RuntimeException("调用Http请求时发生异常, url:" +url +", msg: "+ e.getMessage(), e);
		}
	}

	/**
	 * Overrides both createSocket forms so that sockets come from the given SSLContext, not from
	 * the context the parent builds out of the key store.
	 */
	class SSLSocketFactoryEx extends SSLSocketFactory
	{
		SSLContext sslContext = null;

		public SSLSocketFactoryEx(KeyStore trustStore,SSLContext sslContext) throws Exception {
			super(trustStore);
			this.sslContext = sslContext;

		}

		@Override
		public Socket createSocket() throws IOException
		{
			return this.sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException
		{
			// The layered form wraps an already-connected socket in TLS for the given host and
			// port.
			return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
	}

	/**
	 * Callback for file transfers. onProcess receives a whole-number percentage, and needStop is
	 * polled to cancel.
	 */
	public  abstract static class FileProcess
	{
		abstract public   boolean needStop();
		abstract public void onProcess(int process);
	}


	
	// 下载文件，服务器返回403时等待3秒后重试
	public boolean downloadFile(String url,String filePath,FileProcess process)
	{
		// The loop repeats only after a 403 while needStop is false; every other outcome returns
		// on its first pass. There is no retry cap, so only needStop ends a run of 403s.
		while(true)
		{
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams
			.setUseExpectContinue(params, true);			
			
			// Each attempt gets a fresh manager, which the finally block shuts down even when
			// continue starts the next pass.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schReg);
			HttpClient httpclient = new DefaultHttpClient(ccm, params);
			
			HttpGet httpGet = new HttpGet(url);
			try
			{
				// Downloads always use a 30000 ms read timeout.
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), 1000 * 30);
				HttpResponse response = httpclient.execute(httpGet);
				
				InputStream inputStream = response.getEntity().getContent();
				
				
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) 
				{
					// For example, two 403 responses followed by a 200 wait about 6 seconds before
					// the file is written. A 403 arriving once needStop is true returns false.
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN && !process.needStop())
					{
						Thread.sleep(3000);
						continue;
					}
					
					return false;
					
				}
				else
				{

					File file = new File(filePath);
					FileOutputStream fos = new FileOutputStream(file);
					
					byte[] buffer = new byte[2048];
					long contentLength = response.getEntity().getContentLength();
					long hasReaded = 0;
					
					// Passing length minus one reads at most 2047 bytes per call.
					for(int len = inputStream.read(buffer, 0, buffer.length - 1);len>0;len = inputStream.read(buffer, 0, buffer.length - 1))
					{
						fos.write(buffer, 0, len);
						hasReaded += len;

						// When the length is unknown (-1), progress stays at 0 until the final
						// 100. Otherwise 5000 of 20000 bytes reports 25.
						if(contentLength > 0)
							process.onProcess((int) (hasReaded * 100 /contentLength));
						else
							process.onProcess(0);
								
						// Stopping mid-download closes the stream and returns false, and the
						// partial file stays on disk.
						if(process.needStop())
						{
							fos.close();
							return false;
						}
					}
					
					fos.flush();
					fos.close();
					// A size mismatch returns false, so onProcess(100) is reported only for a
					// complete file.
					if(contentLength >= 0 && file.length() != contentLength)
						return false;
					
					process.onProcess(100);
				}		
	
			}
			catch(Exception e)
			{
				
				return false;
			}
			finally
			{
				// Runs on every exit, including a 403 retry, so the attempt's connections are
				// released before the next one starts.
				ccm.shutdown();
			}
			
			return true;

		}
	}

	/**
	 * Posts the file as the multipart part named uploadFile, plus each mapNameVP entry as a UTF-8
	 * text part; a null header or field map is skipped. Returns true only for status 200, with the
	 * body appended to sbRet. Any exception is printed and gives false.
	 */
	public boolean uploadFile(String url,String filePath,Map<String,String> mapAddHeader,Map<String, String>  mapNameVP,int timeout,final StringBuffer sbRet,FileProcess process)
	{
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams
		.setUseExpectContinue(params, true);
		
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schReg);
		HttpClient httpclient = new DefaultHttpClient(ccm, params);

		HttpPost httpPost = new HttpPost(url);
		
		//模拟Header
		if(mapAddHeader != null)
		{
			Set<String> set = mapAddHeader.keySet();
			Iterator it = set.iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				httpPost.addHeader(key, mapAddHeader.get(key));
			}
		}

		//模拟参数
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset( Charset.forName("UTF-8"));
		
		File file = new File(filePath);
  
		// FileBody opens the file only when the entity is written during execute, so a missing
		// file surfaces as an exception there and yields false.
		builder.addPart("uploadFile", new FileBody(file));
		if(mapNameVP != null)
		{
			Set<String> set = mapNameVP.keySet();
			Iterator it = set.iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				builder.addTextBody(key, mapNameVP.get(key), ContentType.create("text/plain", Charset.forName("UTF-8")));
			}
		}
		
		HttpEntity he = builder.build();
	     ProgressOutHttpEntity pohe = new ProgressOutHttpEntity(he);
	     pohe.setmProcess(process);
	     // Progress is measured against the size of the whole multipart body, not just the file,
	     // so 100 means every part has been written.
	     pohe.setnTotalSize(he.getContentLength());
	    
      httpPost.setEntity(pohe);	
      
      
      try {
  		
  		HttpResponse response = httpclient.execute(httpPost);
  		
  		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
  		} else {
  			return false;
  		}
  		
  		

  		// 取得返回的数据
  		HttpEntity entity = response.getEntity();
  		
  		byte[] buff = new byte[2*1024];
  		
  		 InputStream is = entity.getContent();
  		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
  		for(int len=is.read(buff,0,buff.length - 1);len>0;len=is.read(buff,0,buff.length - 1))
  		{
  			outputStream.write(buff,0,len);
  		}
  		// The body is decoded as UTF-8 and is appended only when the status was 200.
  		sbRet.append(new String(outputStream.toByteArray(),"utf-8"));
  		
      } catch (Exception e) {
  		e.printStackTrace();
  		
  		return false;
  	}finally
  	{
  	    // Shutting down the manager here releases its connections whether the request succeeded,
  	    // failed or returned early.
  	    if (httpclient != null
  	      && httpclient.getConnectionManager() != null) {
  	     httpclient.getConnectionManager().shutdown();
  	    }
  	}
	    
	     
		return true;
	}
	
     
 
}
