/*
 * Shared HTTP layer built around one Apache DefaultHttpClient, which getInstance creates lazily on
 * a thread-safe pooled connection manager. getDataByGet adds the vendor Accept header and hands
 * off to getData. getData copies saved cookies into the client when its store is empty, adds a
 * beta-access cookie, runs the request, and then writes persistent cookies back through
 * StateHelper as ODCookie JSON under "cookie:"+name keys. getExternalData is a plain GET with a
 * shorter read timeout that returns "" on failure.
 */
package com.draronix.mobile.ui.bsd.us.Util;

import android.content.res.Resources;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.IOException;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpMessage;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.codehaus.jackson.map.MappingJsonFactory;

public class IOHelper {
	/**
	 * Used as both the per-route and the total limit, so requests to one host can take the whole
	 * pool of 10.
	 */
	private static final int NUM_CONNECTIONS = 10;
	/**
	 * Milliseconds: a 20 s wait for data and a 3 s limit to connect.
	 */
	private static final int TIMEOUT_SOCKET = 20000;
	private static final int TIMEOUT_CONNECTION = 3000;
	
	/**
	 * Used only by getExternalData, where it overrides the 20 s client default for that request.
	 */
	private static final int EXTERNAL_TIMEOUT_SOCKET = 5000;
	
	private static final boolean IS_LOCAL_SSL = true;
	
	private DefaultHttpClient httpClient;
	private Resources resources;

	private int ISPRODUCTION = new Integer("0").intValue(); 
	
	private static IOHelper instance = new IOHelper();
	
	/**
	 * The client is built once, with the Resources from the first call; later calls replace only
	 * the resources field and do not rebuild the client.
	 */
	public static IOHelper getInstance(Resources resources) {
		if (instance.httpClient == null) {
			instance.httpClient =  instance.getClient(resources);
		}
		instance.resources = resources;
		return instance;
	}

	/**
	 * Returns null if getInstance has not yet been called.
	 */
	public HttpClient getHttpClient() {
		return instance.httpClient;
	}
	
	
	
	/**
	 * For example, vendor "abc" with version "1.0" gives "application/vnd.abc+json; version=1.0".
	 */
	private String getHTTPAcceptHeader(String vendor, String version) {
		 StringBuilder header = new StringBuilder();
		 header.append("application");
		 header.append("/");
		 header.append("vnd.");
		 header.append(vendor).append("+");
		 header.append("json");
		 header.append(";");
		 header.append(" ");
		 header.append("version=");
		 header.append(version);
		 
		 return header.toString();
	}
	
	private SSLSocketFactory sslSocketFactoryServer() {
		//use standard android server X509 Trust Manager
		SSLSocketFactory s = SSLSocketFactory.getSocketFactory();
		s.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		return s;
	}
	
	/**
	 * Delegates to sslSocketFactoryServer, so both branches in getClient register the same
	 * factory.
	 */
	private SSLSocketFactory sslSocketFactoryLocal() {
		//use standard android X509 Trust Manager and host name verification
		return sslSocketFactoryServer();
	}
	
	/**
	 * Sets HTTP/1.1 and UTF-8, and turns off Expect: 100-continue so request bodies go out without
	 * waiting for an interim response. Registers plain sockets on port 80 and TLS on 443.
	 */
	private DefaultHttpClient getClient(Resources resources) {
		//set params
	    HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        HttpProtocolParams.setUseExpectContinue(params, false);

        HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
        
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(NUM_CONNECTIONS));
        ConnManagerParams.setMaxTotalConnections(params, NUM_CONNECTIONS);
        
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
        
        // check if we are local or server..
        if (!IS_LOCAL_SSL) 
        	schemeRegistry.register(new Scheme("https", sslSocketFactoryServer(), 443));
        else
        	schemeRegistry.register(new Scheme("https", sslSocketFactoryLocal(), 443));
        
        // The thread-safe manager lets concurrent getData calls share the single client.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        
		return new DefaultHttpClient(manager, params);
	}
	
	/**
	 * Key prefixes in StateHelper storage. "cookie:" is 7 characters long, which is why getData
	 * strips it with substring(7).
	 */
	private static final String COOKIE = "cookie:";
	private static final String CVALUE = "cvalue:";
    
  
    /**
     * Serializes an ODCookie wrapper with Jackson and saves it with an empty value, so no "_"
     * suffix is added: cookie "sid" lands under "cookie:sid". On any exception the cookie is
     * logged and not saved.
     */
    private void storeCookie(ReactApplicationContext context, Cookie cookie) {
		try {			
		       StringWriter sw = new StringWriter();
		       org.codehaus.jackson.map.ObjectMapper mapper = new org.codehaus.jackson.map.ObjectMapper();
		       org.codehaus.jackson.JsonGenerator jsonGenerator = new MappingJsonFactory().createJsonGenerator(sw);

		       mapper.writeValue(jsonGenerator,new ODCookie(cookie));
		       
		       sw.close();
		       writeCookieData(context, COOKIE, cookie.getName(), "", sw.getBuffer().toString());
		} catch (Exception e) {
            Log.e("IOHelper", "Exception serializing to JSON Data:" + e.getMessage());
		}
    }
	
	/**
	 * If the stored JSON fails to parse, every stored entry for that name is deleted and a default
	 * ODCookie is returned.
	 */
	private ODCookie readCookie(ReactApplicationContext context, Map<String, ?> allPrefs, String cVal) {
		String cValue = readCookieData(allPrefs, COOKIE, cVal, "");
		try {
			return ParserHelper.getMapper().readValue(cValue,ODCookie.class);
		} catch (Exception e) {
			deleteCookie(context, allPrefs, cVal);
            Log.e("IOHelper", "Exception deserializing from JSON:" + e.getMessage());
		}
		return new ODCookie();
	}
    
	
    
	/**
	 * Looks for a key that starts with fullKey and whose remainder equals name, or name+"_"+value
	 * when value is non-empty. For example, fullKey "cookie:", name "sid" and value "" match
	 * "cookie:sid". It returns "" when there is no match, the stored value is null, or an
	 * exception occurs.
	 */
	private String readCookieData(Map<String, ?> allPrefs, String fullKey, String name, String value) {
		String ret = "";    
		
		try {
			Set<String> keyset = allPrefs.keySet();
			Iterator<String> kIT = keyset.iterator();
			
			String startKey = fullKey;
			
			while (kIT.hasNext()) {
				String key = kIT.next();
				int indx = key.indexOf(startKey); 
				if (indx==0) {
					key = key.substring(startKey.length());
					// check the name and value 
					String name_value = name + (value.length() > 0 ? "_" : "") + value;
					if (name_value.equals(key)) {
						ret = (allPrefs.get(fullKey+key) != null ? allPrefs.get(fullKey+key).toString() : ret);
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e("readCookieData", e.getMessage()); //$NON-NLS-1$
			return "";
		}
		
		return ret;
	}


	/**
	 * Builds the key the same way readCookieData matches it; null data writes nothing.
	 */
	private void writeCookieData(ReactApplicationContext context, String fullKey, String key, String value, String data) {
		if (data!=null) {
			try {
                StateHelper.getInstance()
                        .save(context,fullKey+key+(value.length() > 0 ? "_" : "") + value,data);
			} catch (Exception e) {
				Log.e("writeCookieData", e.getMessage()); //$NON-NLS-1$
			}
		}
	}
	
	
	
	/**
	 * Sets no Accept header and neither restores nor saves cookies, though the shared client still
	 * sends whatever is in its cookie store. Any failure is logged and "" is returned instead of
	 * thrown.
	 */
	public String getExternalData(ReactApplicationContext context, String original_url) throws ODSystemException {
		String data = "";
		try {
			HttpGet getRequest = new HttpGet(original_url);
			
			getRequest.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT,EXTERNAL_TIMEOUT_SOCKET);
			getRequest.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,TIMEOUT_CONNECTION);
			BasicResponseHandler responseHandler = new BasicResponseHandler();
			data = httpClient.execute(getRequest, responseHandler);

			
		} catch (ClientProtocolException e) {
            Log.e("IOHelper", "HTTP server did not respond properly:" + e.getMessage() + ":" + original_url);
		} catch (Exception e) {
            Log.e("IOHelper", "Exception Executing HTTP GET:"  + e.getMessage() + ":" + original_url);
		}
		
		return data;
	}
	
	
	public String getDataByGet(ReactApplicationContext context, String original_url) throws ODSystemException {
		HttpGet getRequest = new HttpGet(original_url);
        addHeaders(getRequest);		

		return getData(context, original_url, false, getRequest);
	}
	


	
	private String getData(ReactApplicationContext context, String original_url, boolean skipCookies, HttpUriRequest request) throws ODSystemException
	{
		String data = "";
		String url = original_url;
		
		try{
			BasicResponseHandler responseHandler = new BasicResponseHandler();
			// One preferences snapshot is used both for restoring cookies and, after the request,
			// for storeCookies and deleteCookie.
			Map<String, ?> allPrefs = StateHelper.getInstance().loadAll(context);
			
			// add cookies...
			if (!skipCookies) {
				// Locks the singleton so that only one thread fills the store. Restoring happens
				// only when the store is empty, for example on the first request or after
				// deleteCookies.
				synchronized(this) {
				if (httpClient.getCookieStore().getCookies().size() == 0) {
					Set<String> keyset = allPrefs.keySet();
					Iterator<String> kIT = keyset.iterator();
					while (kIT.hasNext()) {
						String key = kIT.next();

						if (key.indexOf(COOKIE)==0) {
							// Strips the "cookie:" prefix, so "cookie:sid" gives "sid".
							String cVal = key.substring(7);
								
							ODCookie cookie = readCookie(context, allPrefs, cVal);
							Cookie httpCookie = cookie.createCookie();
							// Restored cookies with an empty name are not added.
							if (!"".equals(httpCookie.getName())) {
								httpClient.getCookieStore().addCookie(httpCookie);
								Log.d("Cookie", cVal);
							}
						}
					}
				}
				}

			}

			// Runs before every request; BasicCookieStore.addCookie replaces an equal
			// name/domain/path cookie, so repeats do not pile up.
			setupBetaServerAccess(httpClient);
			
			// execute the request
			data = httpClient.execute(request, responseHandler); 
	
			// log the request and response
			Log.d("Request URL: ", url);
			Log.d("IOHelper.getData response", data);
			
			// An empty body is treated as a network failure; the ODNetworkException catch below
			// rethrows it unchanged.
			if (data==null || data.length()==0) {
				throw new ODNetworkException("Proxy requires authorization"); //$NON-NLS-1$
			}
					
			// save cookies
			if (!skipCookies) {
				// Cookies are saved only after a non-empty response.
				storeCookies(context, allPrefs);
			}
		}catch (ClientProtocolException e) {
            Log.e("IOHelper", "ClientProtocolException:" + e.getMessage() + ":" + url);
			throw(new ODSystemException(e.getMessage(),e));
		} catch (UnknownHostException e) {
            Log.e("IOHelper", "Network error:" + e.getMessage() + ":" + url);
			throw(new ODNetworkException("Network error.",e));
		} catch (IOException e) {
            Log.e("IOHelper", "IOException Getting JSON Data:" + e.getMessage() + ":" + url);
			throw(new ODNetworkException(e.getMessage(),e));
		} catch (ODNetworkException e) {
            Log.e("IOHelper", "Exception Getting JSON Data:" + e.getMessage() + ":" + url);
			throw (e);
		} catch (Exception e) {
            Log.e("IOHelper", "Exception Getting JSON Data:" + e.getMessage() + ":" + url);
			throw (new ODSystemException(e.getMessage(),e));
		}

		return data;
	}
	
	
	/**
	 * Adds "betaAccessCookie"=1 for the beta domain with path "/" and an expiry one year from now.
	 */
	public void setupBetaServerAccess(DefaultHttpClient httpClient) {
		ODCookie cookie = new ODCookie();
		cookie.setDomain("beta.shop.example");
		cookie.setPath("/");
		cookie.setName("betaAccessCookie");
		cookie.setValue("1");
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, 1);
		cookie.setExpiryDate(cal.getTime());
		
		httpClient.getCookieStore().addCookie(cookie.createCookie());
	}

	
	/**
	 * Add the default headers 
	 * @param rest_request
	 */
	public void addHeaders(HttpMessage rest_request){
		rest_request.addHeader("Accept", getHTTPAcceptHeader("nt32v35i1e", "1.0.4"));	
	}

	
	
	/**
	 * Iterates a copy so changes to the cookie store do not disturb the loop. Session cookies are
	 * never saved. Expired persistent cookies are deleted by name, and the rest are saved again,
	 * overwriting earlier entries.
	 */
	synchronized public void storeCookies(ReactApplicationContext context, Map<String, ?> allPrefs) {
		try {

			List<Cookie> cookies = httpClient.getCookieStore().getCookies();
			List<Cookie> cookies_cloned = new ArrayList<Cookie>();
			cookies_cloned.addAll(cookies);
			Iterator<Cookie> cookieIT = cookies_cloned.iterator();

			while (cookieIT.hasNext()) {

				Cookie cookie = cookieIT.next();

					// do persistent cookie persistence
					if (cookie.isPersistent()) {
						if (cookie.isExpired(Calendar.getInstance()
								.getTime())) {
							deleteCookie(context, allPrefs, cookie
									.getName());
							// handle delete Cookie
						} else {
							storeCookie(context, cookie);
						}

					}
				}
			
		} catch (ConcurrentModificationException e) {
            Log.e("IOHelper", "ConcurrentModificationException storing cookies:" + e.getMessage());
		}
	}

	/**
	 * Deletes, through StateHelper, every key starting with "cvalue:"+name and then
	 * "cookie:"+name. Because this is a prefix match, "sid" also removes "cookie:sid2".
	 */
	synchronized private void deleteCookie(ReactApplicationContext context, Map<String, ?> allPrefs, String cookie) {	
		Set<String> keyset = allPrefs.keySet();
		Iterator<String> kIT = keyset.iterator();

		String startKey = CVALUE + cookie;

		while (kIT.hasNext()) {
			String key = kIT.next();

			if (key.indexOf(startKey) == 0) {
				StateHelper.getInstance().delete(context, key);
			}
		}

		keyset = allPrefs.keySet();
		kIT = keyset.iterator();

		startKey = COOKIE + cookie;

		while (kIT.hasNext()) {
			String key = kIT.next();

			if (key.indexOf(startKey) == 0) {
				StateHelper.getInstance().delete(context, key);
			}
		}
	}
	

	
	/**
	 * Clears the in-memory store and all StateHelper state, not just cookies, so the next getData
	 * finds nothing to restore.
	 */
	synchronized public void deleteCookies(ReactApplicationContext context) {
		httpClient.getCookieStore().clear();
		StateHelper.getInstance().deleteAll(context);
	}
	

	
	
}
