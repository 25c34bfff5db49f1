/*
 * Static HTTP and formatting helpers. They cover GET and form POST calls that return the body as a
 * String or null on failure, a bitmap upload, conversion of backslash-u escapes, GMT+8 date
 * formatting and byte-size formatting. Each request builds its own DefaultHttpClient with
 * 15-second connect and read timeouts, and callers treat a null return as the only failure signal.
 */
package com.valmetor.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class MoguApi {
	/**
	 * A shared one-decimal pattern used by bToMb; for example, 2 prints as 2.0.
	 */
	public static DecimalFormat df = new DecimalFormat("0.0");
	public static String convert(String utfString) {
		StringBuilder sb = new StringBuilder();
		int i = -1;
		int pos = 0;

		while ((i = utfString.indexOf("\\u", pos)) != -1) {
			sb.append(utfString.substring(pos, i));
			if (i + 5 < utfString.length()) {
				pos = i + 6;
				// Non-hex digits after the escape make parseInt throw NumberFormatException, which
				// is not caught here.
				sb.append((char) Integer.parseInt(
						utfString.substring(i + 2, i + 6), 16));
			} else {
				// truncated escape at the end: stop instead of looping forever
				break;
			}
		}

		return sb.append(utfString.substring(pos)).toString();
	}

	public static String getHtml(String url) {
		String Html = null;
		HttpClient hc = new DefaultHttpClient();
		try {
			// Only spaces are escaped, so other characters must already be URL-safe.
			url = url.replaceAll(" ", "%20");
			HttpGet get = new HttpGet(url);
			hc.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
					15000);
			hc.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					15000);
			HttpResponse res = hc.execute(get);
			// Any non-200 status leaves Html null, the same result as a network exception.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Html = EntityUtils.toString(res.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Html;
	}

	public static String postDataToServer(Map<String, String> map, String url){
		String Html=null;
		HttpPost request;
		try {
			request=new HttpPost(url);
			HttpClient hc=new DefaultHttpClient();
			hc.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			hc.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,15000);
			List<NameValuePair> parameters=new ArrayList<NameValuePair>();
			// A null map throws inside the try and is swallowed, so the method returns null as if
			// the request had failed.
			for(Map.Entry<String, String> entry:map.entrySet())
			{
				parameters.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
			}
			// Fields are form-encoded as UTF-8.
			HttpEntity entity=new UrlEncodedFormEntity(parameters,"UTF-8");
			request.setEntity(entity);
			HttpResponse response=hc.execute(request);
			System.out.println("resultcode="+response.getStatusLine().getStatusCode());	
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			{
				Html=EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Html;
	}
	
	
	public static String postBitmapToServer(String bitmapKey, Bitmap bitmap,String url){
		HttpClient hc=new DefaultHttpClient();
		String response = null;
		try{    
			HttpPost request=new HttpPost(url);
			// Scales to exactly 72x72 whatever the aspect ratio, then encodes as JPEG at quality
			// 100.
			Bitmap bmpCompressed = Bitmap.createScaledBitmap(bitmap, 72,72, true);			//压缩图片大小
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();							
		    bmpCompressed.compress(CompressFormat.JPEG, 100, bos);			
		    byte[] data = bos.toByteArray(); 
			// ISO-8859-1 maps each byte to one char, so the JPEG bytes fit into a form field and
			// are percent-encoded byte for byte by the entity below.
			String strData = new String(data, "ISO-8859-1");					
			List<NameValuePair> formparams = new ArrayList<NameValuePair>(); 
			formparams.add(new BasicNameValuePair(bitmapKey, strData)); 
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,HTTP.ISO_8859_1); 
			entity.setContentType("application/octet-stream");
			request.setEntity(entity);
            HttpResponse response_http = hc.execute(request); 		
            if(response_http.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			{
				response = EntityUtils.toString(response_http.getEntity());
			}
		}catch(Exception e){
			e.printStackTrace();
			response = null;
		}
		return response;
	}
	
	public static String DateFormat(String format,long time){
		SimpleDateFormat sdf=new SimpleDateFormat(format);
		// Uses a fixed GMT+8 zone whatever the device zone; time is in epoch milliseconds, so time
		// 0 with pattern HH:mm gives 08:00.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		return sdf.format(new Date(time));
	}
	
	public static String bToKb(long length){
		// Integer division truncates: 1536 bytes gives "1".
		return String.valueOf(length/1024);
	}
	
	public static String bToMb(double length){
		// 1572864 bytes / 1024 / 1024 = 1.5, which formats as "1.5".
		return df.format(length/1024/1024);
	}
}
