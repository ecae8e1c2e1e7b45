/*
 * Wraps Apache HttpClient for text GET, binary downloads to memory or to a file, form and
 * multipart POST, and finding the device IP address. Each request method builds a fresh
 * DefaultHttpClient with the same user agent, Referer parameter and 10-second connect and read
 * timeouts, runs one request, then shuts the connection manager down in finally, so no connection
 * state survives between calls. Only a 200 status yields a body. The GET and download methods turn
 * any exception into null or false, while the POST methods rethrow a new IOException.
 */
package com.lanbetra.gyjxj.tools;

import android.app.Notification;
import android.app.NotificationManager;

import com.lanbetra.gyjxj.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {
	public static final String TAG = "HttpClientUtil";
	/**
	 * Milliseconds. 10000 applies to both the connect and socket-read timeouts unless the caller
	 * passes its own timeout to post.
	 */
	public static final int DEFAULT_TIMEOUT = 10000;
	public static final String REFERER_STR = "www.yzjxw.com";
	
	/**
	 * Get文本方式传值
	 * @param url
	 * @return
	 * @throws IOException 
	 */
	public static String get(String url) throws IOException {
		// Returns the UTF-8 body of a 200 reply. Any other status leaves result null, and every
		// exception, timeouts included, is caught and returned as null.
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0)");
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.SO_TIMEOUT, DEFAULT_TIMEOUT);
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, DEFAULT_TIMEOUT);
		httpClient.getParams().setParameter("Referer", REFERER_STR);
		String result = null;
		try {
			// The URL and, on success, the whole body are printed to standard output on each call.
			System.out.println("Httpclientutil get url="+url);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse == null) {
				return null;
			}
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				System.out.println("Httpclientutil get result="+result);
			} 
		} catch (Exception e) {
			return null;
		} finally {
			try {
				// Shutdown releases this single-use client's connections; a failure there is
				// ignored so it cannot replace the result.
				httpClient.getConnectionManager().shutdown();
			} catch (Exception ignore) {
			}
		}
		return result;
	}
	
	public static byte[] getErjinzhiData(String url,NotificationManager mNotificationManager,Notification notification) throws IOException {
		// Reads a 200 reply fully into memory while pushing progress to the supplied notification,
		// and returns null on a non-200 reply or any exception. A notification without a
		// contentView throws inside the loop and so also yields null.
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0)");
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.SO_TIMEOUT, DEFAULT_TIMEOUT);
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, DEFAULT_TIMEOUT);
		httpClient.getParams().setParameter("Referer", REFERER_STR);
		byte[] result = null;
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse == null)
				return null;
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				long ywc=0;
				//文件默认总长度6M
				long all=6291456;
				int bfb;
				long lastUpdate=System.currentTimeMillis(); 
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
					ywc+=len;
					// Example: after 3145728 bytes, (3145728/6291456)*100 = 50. The double
					// division keeps small fractions from truncating to 0.
					bfb=(int)(((double)ywc/all)*100);
					//每三秒更新一次进度
					long now=System.currentTimeMillis(); 
					// lastUpdate starts before the first read, so the first notify comes only
					// after more than 3000 ms, and a download that finishes sooner never updates
					// the bar. Id 111 replaces the same notification entry each time.
					if((now-lastUpdate)>3000){
						notification.contentView.setProgressBar(R.id.updatefileProgress, 100, bfb, false);
						mNotificationManager.notify(111, notification);
						lastUpdate=System.currentTimeMillis(); 
					}
					
					
				}
				outputStream.flush();
				outputStream.close();

				// toByteArray copies the collected bytes; closing a ByteArrayOutputStream has no
				// effect, so reading it after close works.
				result = outputStream.toByteArray();
			} 
		} catch (Exception e) {
			return null;
		} finally {
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception ignore) {
			}
		}
		return result;
	}
	/**
	 * Streams a 200 reply straight to path in 1024-byte chunks, so the body never sits whole in
	 * memory. Returns true only when the copy finishes, and false on a null response, a non-200
	 * status or any exception.
	 */
	public static boolean getErjinzhiDataToFile(String url,String path) throws IOException {
		
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0)");
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.SO_TIMEOUT, DEFAULT_TIMEOUT);
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, DEFAULT_TIMEOUT);
		httpClient.getParams().setParameter("Referer", REFERER_STR);
		FileOutputStream outputStream = null;
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse == null)
				return false;
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				// FileOutputStream creates or truncates the file at path. If the parent directory
				// does not exist, the constructor throws and the method returns false.
				outputStream = new FileOutputStream(new File(
						path));
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);					
				}
				outputStream.flush();
				outputStream.close();
			} else 
				return false;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				httpClient.getConnectionManager().shutdown();
				// On success the stream is already closed by the try block and closing again does
				// nothing. When an exception interrupts the copy, this is the close that runs.
				if (outputStream != null)
					outputStream.close();
			} catch (Exception ignore) {
			}
		}
		return true;
	}
	/**
	 * Same download as the notification form of getErjinzhiData, without progress; returns null on
	 * a non-200 reply or any exception.
	 */
	public static byte[] getErjinzhiData(String url) throws IOException {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0)");
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.SO_TIMEOUT, DEFAULT_TIMEOUT);
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, DEFAULT_TIMEOUT);
		httpClient.getParams().setParameter("Referer", REFERER_STR);
		byte[] result = null;
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse == null)
				return null;
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
				outputStream.flush();
				outputStream.close();

				result = outputStream.toByteArray();
			} 
		} catch (Exception e) {
			return null;
		} finally {
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception ignore) {
			}
		}
		return result;
	}

	public static String post(String url, Map<String, String> hashMap)
			throws ClientProtocolException, IOException {
		// Delegates with the 10000 ms default timeout.
		return post(url, hashMap, DEFAULT_TIMEOUT);
	}

	/**
	 * 通过post方式传递普通参数
	 * 
	 * @param url
	 * @param hashMap
	 * @return
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	public static String post(String url, Map<String, String> hashMap,int timeout)
			throws ClientProtocolException, IOException {
		// The timeouts go into params before the client is built, so this form applies the
		// caller's timeout to both connect and read.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpClient httpClient = new DefaultHttpClient(params);
		httpClient.getParams().setParameter("Referer", REFERER_STR);
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0)");
		String result = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			if (hashMap != null) {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				// Each map entry becomes one name=value pair in the map's iteration order,
				// URL-encoded as UTF-8. A null map sends the POST with no body.
				for (String key : hashMap.keySet()) {
					String value = hashMap.get(key);
					BasicNameValuePair basicNameValuePair = new BasicNameValuePair(
							key, value);
					list.add(basicNameValuePair);
				}
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
						list, "UTF-8");
				httpPost.setEntity(urlEncodedFormEntity);
			}
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// A non-200 status returns null rather than throwing.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
			}
		}catch(Exception e){
			// Every failure, including the body read, surfaces as a new IOException with no
			// message or cause.
			throw new IOException();
		}finally {
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception ignore) {
			}
		}
		return result;
	}
	/**
	 * 通过post形式进行传参，包含普通参数及上传文件，文件为二进制电子流
	 * @param url
	 * @param hashMap
	 * @param file
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String post(String url,Map<String,String> hashMap,File file)
	throws ClientProtocolException,IOException{
		String result=null;
		//封装参数
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(params);
		httpClient.getParams().setParameter("Referer", REFERER_STR);
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0)");
		try{
			HttpPost httpPost = new HttpPost(url);
			// BROWSER_COMPATIBLE mode with a UTF-8 charset sets how part headers are written; the
			// null boundary lets the entity generate its own.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                    null, Charset.forName("UTF-8")); 
			// Each map entry becomes a text part. With a null map and a null file, the multipart
			// body carries no parts.
			if(hashMap!=null){
				for(String key:hashMap.keySet()){
					String value=hashMap.get(key);
					entity.addPart(key,new StringBody(value));
				}
			}
			//添加文件form表单
			if(file!=null)
				entity.addPart("upload", new FileBody(file));
			// Text fields are added before the file, which goes under the part name "upload"; a
			// null file posts only the fields.
			httpPost.setEntity(entity);
			//执行参数提交
			HttpResponse response=httpClient.execute(httpPost);
			// A non-200 reply returns null; any caught exception is rethrown as an IOException.
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(),"UTF-8");
			}
		}catch(Exception e){
			throw new IOException();
		}
		finally{
			//关闭连接
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception ignore) {
			}
		}
		return result;
	}
	/**
	 * 得到手机ip地址 
	 * 
	 * */
	public static String getAndroidIpAddress() {

		try {

			// Walks each interface and each of its addresses in the order the platform reports
			// them, and returns the first non-loopback address, which may be IPv4 or IPv6. Returns
			// null when there is none or when enumeration throws.
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en != null
					&& en.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				if (intf == null) {
					continue;
				}
				for (Enumeration enumIPAddr = intf.getInetAddresses(); enumIPAddr != null
						&& enumIPAddr.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIPAddr
							.nextElement();
					if (inetAddress == null) {
						continue;
					}
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}

				}

			}

		} catch (Exception ex) {

		}

		return null;

	}
}
