/*
 * Collects static networking helpers: installing process-wide TLS defaults, steering the process
 * onto Wi-Fi, finding and verifying a device on the home network, and fetching an OUI file and
 * firmware version info. installCircleSslSocketFactory makes the hostnameVerifier below the
 * default for every later HttpsURLConnection. That verifier reads trustedHostnames, so
 * initTrustedHostnames must have run before a verification reaches its list check. Discovery flows
 * from detectCircleWithRetries into verifyCircleHost, which stores a verified host under the
 * cached circleIpAddr key; isRemoteNetwork reads that key and invalidateSessionCircleIp rewrites
 * it. Results of asynchronous work reach callers through RetryableCommand callbacks.
 */
package com.telleria.circlehome.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.logic.CircleConfig;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.utils.Validation;

import app.support.AppIdentity;
import app.support.CrashReporter;
import app.support.Logger;
import app.support.OuiFileStore;
import app.wifi.SsidUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import org.json.JSONObject;

public class NetworkUtils
{
	private static final String logTag = NetworkUtils.class.getName();
	
	private static HashMap<Integer, Boolean> resultMap = new HashMap<Integer, Boolean>();

	/**
	 * Mutable key-value holder with public fields; the constructor stores both values as given.
	 */
	public static class StringPair
	{
		public String key;
		public String value;
		
		public StringPair(String key, String value)
		{
			this.key = key;
			this.value = value;
		}
	}	
	
    /**
     * Checks a TLS peer in three stages and accepts on the first that passes: the application's
     * default verifier, then a subject DN match on any certificate in the peer chain, then a
     * substring match against trustedHostnames. A stage that rejects only logs and falls through,
     * so false is returned only after all three reject.
     */
    private static HostnameVerifier hostnameVerifier = new HostnameVerifier() {		
	      @SuppressWarnings("deprecation")
	      public boolean verify(String hostname, SSLSession session) {
		      Logger.logDebug(logTag, "verify " + hostname);
	    	  HostnameVerifier defaultVerifier = 
	    		  CircleHomeApplication.getHostnameVerifier();
	    	  if(defaultVerifier != null)
	    		  if(defaultVerifier.verify(hostname, session))
	    		  {
	    		      Logger.logDebug(logTag, "verify VERIFIED system default verifier for " + hostname);
	    			  return true;
	    		  }
	  	      Logger.logDebug(logTag, "verify system default false for " + hostname);
	    	  try
	    	  {
		    	  // If the peer is unverified this throws, and the catch below skips straight to
		    	  // the hostname list.
		    	  X509Certificate[] certs = session.getPeerCertificateChain();
		    	  for(int i=0; i<certs.length; i++)
		    	  {
		    		  String ts = certs[i].getSubjectDN().toString();
	  		          Logger.logDebug(logTag, "verify hostname: " + hostname + " subject: " + ts);
		    		  // Lowercasing first makes the pattern case-insensitive, e.g. a subject
		    		  // "CN=Box.HomeFilter.Example, O=X" becomes "cn=box.homefilter.example, o=x"
		    		  // and matches.
		    		  ts = ts.trim().toLowerCase();
		    		  // Only a certificate issued to the vendor's own domain (or a subdomain) names a device.
		    		  if(ts.matches("(.*,\\s*)?cn=([^,]*\\.)?homefilter\\.example(,.*)?"))
		    		  {
		    				  Logger.logDebug(logTag, "verify VERIFIED with custom verifier for " + hostname);
		    				  return true;
		    		  }
		    	  }
	    	  } catch (SSLPeerUnverifiedException e)
	    	  {
	    		  Logger.logWarnThrowable(logTag, "", e);
	    	  }
	    	  // Either string containing the other counts as a match, so "api.taskapp.example"
	    	  // passes because it contains the entry "taskapp.example". This throws
	    	  // NullPointerException if initTrustedHostnames has not been called.
	    	  hostname = hostname.trim().toLowerCase();
	    	  for(int i=0; i<trustedHostnames.size(); i++)
	    	  {
	    		  String ts = trustedHostnames.get(i);
		    	  if(hostname.contains(ts) ||
	    	    	  ts.contains(hostname))
	    	      {
  		              Logger.logDebug(logTag, "verify VERIFIED matched: " + hostname + " with trusted hostname: " + ts);
	    	    	  return true;
	    	      }
	    	  }
	          Logger.logDebug(logTag, "verify FAILED for " + hostname);
	          return false;
	      }
	};
		
	/**
	 * Null until initTrustedHostnames fills it; each call to that method replaces the list with a
	 * fresh one.
	 */
	private static ArrayList<String> trustedHostnames;
	
	public static void initTrustedHostnames()
	{
		trustedHostnames = new ArrayList<String>();
		trustedHostnames.add("homefilter.example");
		trustedHostnames.add("taskapp.example");
		trustedHostnames.add("parentco.example");
		trustedHostnames.add("crashlytics");
		trustedHostnames.add("fabric");
		trustedHostnames.add("intercom");
		trustedHostnames.add("10.123.234.1");
	}
	
	public static boolean isRemoteNetwork(Context ctx)
	{
		// Compares the cached circleIpAddr with the cached remoteAddr, falling back to the fixed
		// remote host name when remoteAddr was never stored. E.g. remoteAddr null and circleIpAddr
		// "remote.homefilter.example" gives true, while a LAN address gives false, as does a null
		// circleIpAddr.
		String circleHost = CacheDatabase.getValue(ctx, "circleIpAddr");
		String cachedRemoteHost = CacheDatabase.getValue(ctx, "remoteAddr");
		boolean retval = cachedRemoteHost == null ? "remote.homefilter.example".equals(circleHost) :
			cachedRemoteHost.equals(circleHost);
		Logger.logDebug(logTag, String.format(
				"isRemoteNetwork circleHost=%s, cachedRemoteHost=%s, retval=%b",
				circleHost,
				cachedRemoteHost,
				retval));
		return retval;
	}
	
	/**
	 * Asks the system to bind the whole process to a network matching all given capabilities and
	 * any of the given transports. With on false it instead removes the callback and clears the
	 * binding. Only one callback is kept, in sNetworkCallback, so each call with on true replaces
	 * the previous preference.
	 */
	public static void alwaysPreferNetworksWith(
			Context ctx,
			boolean on,
			int capabilities[],
			int transports[])
	{
		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		for(int capability : capabilities)
		{
			builder.addCapability(capability);
		}
		// select among following
		for(int trans : transports)
		{
			builder.addTransportType(trans);
		}
		
		if(ctx == null)
		{
			Logger.logWarn(logTag, "alwaysPreferNetworksWith ctx null");
			return;
		}
		final ConnectivityManager connectivityManager =
			(ConnectivityManager)
			ctx.getSystemService(
					Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null) {
			Logger.logWarn(logTag, "alwaysPreferNetworksWith connectivity svc null");
			return;
		} 
		
		// bindProcessToNetwork(null) clears any binding, so traffic returns to the system default
		// network.
		if(!on)
		{
			if(sNetworkCallback != null)
			{
				connectivityManager.unregisterNetworkCallback(sNetworkCallback);
				sNetworkCallback = null;
			}
			boolean success =
					connectivityManager.bindProcessToNetwork(null);
				Logger.logInfo(logTag,
						"alwaysPreferNetworks bindProcessToNetwork unbinding: " + success);
			return;
		}
		// Unregistering the earlier callback first keeps two callbacks from binding the process to
		// different networks.
		if(sNetworkCallback != null)
		{
		    Logger.logDebug(logTag,
				"alwaysPreferNetworks unregister prev callback");
	        connectivityManager.unregisterNetworkCallback(
					sNetworkCallback);	
		}
	 	sNetworkCallback = new ConnectivityManager.NetworkCallback() 
	 	{
		        @Override
		        public void onAvailable(Network network) 
		        {
		        	// Runs each time a matching network becomes available, so the process follows
		        	// the latest match; binding failures are logged rather than thrown out of the
		        	// system callback.
		        	try
		        	{
			            boolean success =
			            	connectivityManager.bindProcessToNetwork(network);
			            Logger.logDebug(logTag,
			            		"alwaysPreferNetworks success: " + success + 
			            		" network: " + connectivityManager.getNetworkInfo(network));
			        } catch(IllegalStateException ilExc)
			        {
			            Logger.logErrorThrowable(logTag,
			                    "alwaysPreferNetworks.NetworkCallback onAvailable illExc", 
			                    ilExc);
			        } catch(NullPointerException nullExc)
			        {
			            Logger.logErrorThrowable(logTag,
			                    "alwaysPreferNetworks.NetworkCallback onAvailable nullExc", 
			                    nullExc);	
			        }
		        }  
        };
		NetworkRequest request = builder.build();
		try
		{
		    // Until a matching network is reported, the process keeps whatever binding it already
		    // had.
		    connectivityManager.registerNetworkCallback(
				request, sNetworkCallback);
		} catch(IllegalArgumentException illArgExc)
		{
			Logger.logWarnThrowable(logTag, "", illArgExc);
	        CrashReporter.reportException(illArgExc);
		}
	}
	
	public static void alwaysPreferWifiNetwork(
			final Context ctx,
			final boolean on)
	{
		// Requests Wi-Fi transport and adds no capabilities beyond the builder's defaults, so on
		// true binds the process to Wi-Fi whenever it becomes available.
		alwaysPreferNetworksWith(ctx, on,
			new int[0], // no capabilities required
			new int[]{ NetworkCapabilities.TRANSPORT_WIFI });
	}
	
	/**
	 * Shared by every alwaysPreferNetworksWith call; non-null while a preference callback has been
	 * registered and not yet removed.
	 */
	private static ConnectivityManager.NetworkCallback sNetworkCallback = null;
	
	/**
	 * Makes every HttpsURLConnection opened afterwards in this process use a TLS context built on
	 * the wrapped trust managers, and use hostnameVerifier. The trust managers are built once and
	 * cached, while the SSLContext is rebuilt on every call. Any early return leaves the existing
	 * defaults untouched.
	 */
	public static void installCircleSslSocketFactory()
	{
		Logger.logDebug(logTag, "Overriding SSL socket factory");
	    if(sWrappedTrustManagers == null)
	    {
	    	Logger.logDebug(logTag, "setSSLSocketFactory init sWrappedTrustManagers");
	    	TrustManagerFactory tmf = null;
	    	try
	    	{
		        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			} catch (NoSuchAlgorithmException e)
	    	{
				Logger.logWarnThrowable(logTag, "", e);
		        return;
			}
	    	try
	    	{
	    		// Init with null so below delegates to default Android trust manager.
		        tmf.init((KeyStore)null);
			} catch (KeyStoreException e)
	    	{
				Logger.logWarnThrowable(logTag, "", e);
		        return;
			}
			// With a null KeyStore the factory is backed by the platform's installed CA
			// certificates; the first manager is cast to X509TrustManager, so another kind there
			// would throw ClassCastException.
			final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			
	        // Each method forwards to the default manager; only the server check can reject a
	        // connection, since client-check errors are only logged.
	        sWrappedTrustManagers = new TrustManager[]{
		        new X509TrustManager()
		        {
		            @Override
		            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
		            {
		                try
		                {
		                    defaultTrustManager.checkClientTrusted(chain, authType);
		                } catch(CertificateException cExc)
		                {
		                    Logger.logDebugThrowable(logTag, "checkClientTrusted error ", cExc);
		                }
		            }
		
		            @Override
		            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException
		            {
		                try
		                {
		                    // Certificate problems are logged and the connection is rejected.
		                    defaultTrustManager.checkServerTrusted(chain, authType);
		                } catch(CertificateException cExc)
		                {
		                    Logger.logDebug(logTag, "checkServerTrusted error " + cExc.getMessage());
		                    throw cExc;
		                }
		            }
		
		            @Override
		            public java.security.cert.X509Certificate[] getAcceptedIssuers()
		            {
		                return defaultTrustManager.getAcceptedIssuers();
		            }
		        }
	        };
	    }
        SSLContext sslContext = null;
		try
		{
			sslContext = SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException e)
    	{
			Logger.logWarnThrowable(logTag, "", e);
	        return;
		}
        try
		{
			// Null key managers and a null random source let the provider choose its own defaults.
			sslContext.init(null, sWrappedTrustManagers, null);
		} catch (KeyManagementException e)
    	{
			Logger.logWarnThrowable(logTag, "", e);
	        return;
		}
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        // Connections created before this call keep the factory they were built with.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
		// Replace the default hostname verifier with the one above.
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
	}
	
	/**
	 * Built by the first installCircleSslSocketFactory call that gets past its setup steps, and
	 * reused by later calls.
	 */
	private static TrustManager sWrappedTrustManagers[] = null;
	
	public static boolean detectCircle(final Context ctx)
	{
		// Three retries means up to four discovery attempts before the gateway fallback in
		// detectCircleWithRetries.
		return detectCircleWithRetries(ctx, 3);
	}
	
	/**
	 * Returns true when a discovery attempt has started, or when the gateway is being verified
	 * once retries are spent, not when a device is confirmed; confirmation happens later in
	 * verifyCircleHost. Each discovery error re-enters this method with one fewer retry and
	 * repeats the token and SSID checks. E.g. starting at 3 runs attempts at 3, 2, 1 and 0, then
	 * reaches the negative branch.
	 */
	public static boolean detectCircleWithRetries(final Context ctx, final int maxRetries)
	{
		if(maxRetries < 0)
		{
			// With retries spent, when RouterUtils.isOnRouter reports true the gateway IP is
			// verified directly instead of discovering.
			if(RouterUtils.isOnRouter(ctx))
			{
				verifyCircleHost(ctx, RouterUtils.getGatewayIp(ctx));
				return true;
			} else
			{
				Logger.logDebug(logTag,"detectCircle ignoring, out of retries");
				return false;
			}
		}
		// Discovery needs a stored app token, a paired SSID and a readable current SSID; any
		// missing one ends detection with false.
		if(!Validation.isPresentAndNotNull(AppIdentity.getToken(ctx)))
		{
			Logger.logDebug(logTag, "detectCircle ignoring, no token");
			return false;			
		}
		String currentSSID = getCurrentSsid(ctx);
		String pairedSSID = CacheDatabase.getValue(ctx, "pairedSSID");
		if(!Validation.isPresentAndNotNull(pairedSSID))
		{
			Logger.logDebug(logTag, "detectCircle ignoring, unknown paired ssid");
			return false;
		}
		if(currentSSID == null)
		{
			Logger.logDebug(logTag, "detectCircle ignoring, unknown current ssid");
			return false;
		}

		// Every quote character is removed from both sides, not just the ends, and the comparison
		// ignores case, so a stored "\"Home\"" matches a current "home".
		currentSSID = currentSSID.replace("\"", "");
		String homeSSID = pairedSSID.replace("\"", "");

		Logger.logDebug(logTag, "detectCircle currentSSID=" + currentSSID); 
		Logger.logDebug(logTag, "detectCircle homeSSID=" + homeSSID); 
		Logger.logDebug(logTag, "detectCircle retries=" + maxRetries); 

		if(!homeSSID.equalsIgnoreCase(currentSSID))
		{
			Logger.logDebug(logTag,"detectCircle ignoring, ssid doesn't match home");
			return false; // this is not home	
		}
		
		CircleDiscoverer discoverer = new CircleDiscoverer();
		// onDeviceFound passes each reported host to verification; onError retries, and the result
		// of that recursive call is discarded.
		discoverer.discover(new CircleDiscoverer.DiscoveryListener()
		{
			@Override
			public void onDeviceFound(final String host)
			{
				Logger.logDebug(logTag,"detectCircle " + host);
				verifyCircleHost(ctx, host);
			}
			@Override
			public void onError(Exception exc)
			{
				Logger.logDebugThrowable(logTag,
						"detectCircle onException", exc);
				detectCircleWithRetries(ctx, maxRetries - 1);
			}
		});
		
		return true;
	}
	
	public static void onNetworkRefreshed(Context ctx)
	{
		
	}
	
	/**
	 * Sends the overall-status query to the candidate host on Constants.serverPort. Only when
	 * ResponseParser accepts the reply does it parse the status, store the host as circleIpAddr
	 * and then request user info. A rejected reply or an exception only logs, leaving the cached
	 * address unchanged.
	 */
	private static void verifyCircleHost(final Context ctx, final String host)
	{
		HttpCommand command = CommandFactory.getFactory().createCommand(ctx, "/api/QUERY/overall");
		{
			command.setHostAddr(host);
			command.setPort(Constants.serverPort);
			command.execute(new HttpCommand.JsonResponseHandler()
			{
				
				@Override
				public void handleResponse(JSONObject object)
				{
					if(!ResponseParser.isSuccessResponse(object))
					{		
						Logger.logWarn(logTag,
								"verifyCircleHost can't verify-" + object);
						return;
					}
					Logger.logDebug(logTag, "verifyCircleHost verified host " + host); 
					ResponseParser.parseOverallStatus(object, ctx);
					CacheDatabase.storeValue(ctx, "circleIpAddr", host);
					CircleMediator.getUserInfo(ctx, new RetryableCommand()
					{
	
						@Override
						public void onFailure(String errMessage)
						{
							Logger.logWarn(logTag,
									"verifyCircleHost getUserInfo " + errMessage);
						}
	
						@Override
						public void onSuccess(String message)
						{
							Logger.logDebug(logTag,
									"verifyCircleHost getUserInfo " + message);
						}});
				}
	
				@Override
				public void handleException(Exception exc)
				{
					Logger.logDebugThrowable(logTag,
							"verifyCircleHost can't verify host", exc);
				}
			});
		}
	}

	/**
	 * Same as refreshCircleData with no listener, so the outcome is only logged.
	 */
	public static void refreshCircleInfo(final Context ctx) { refreshCircleData(ctx, null); }

	/**
	 * Starts detection and then issues the full query without checking detectCircle's result. The
	 * listener, when not null, receives the outcome of the query, not of detection.
	 */
	public static void refreshCircleData(final Context ctx,
			final RetryableCommand listener) 
	{
		detectCircle(ctx);
		CircleMediator.queryAllAsync(ctx, new RetryableCommand()
		{
			@Override
			public void onFailure(String errMessage)
			{
				Logger.logWarn(logTag,
						"onFailure bg refresh " + errMessage);
				if(listener != null)
				    listener.onFailure(errMessage);
			}

			@Override
			public void onSuccess(String message)
			{
				Logger.logDebug(logTag,
						"onSuccess bg refresh " + message);
				if(listener != null)
				    listener.onSuccess(message);
			}}, false);
		onNetworkRefreshed(ctx);
	}
	
	/**
	 * Returns the SSID of the current Wi-Fi connection with one pair of surrounding quotes
	 * removed, or null for a null context. The length check matters for a lone quote: "\"" both
	 * starts and ends with a quote, but at length 1 substring(1, 0) would throw.
	 */
	public static String getCurrentSsid(Context ctx)
	{
		if(ctx == null)
			return null;
		final WifiManager wifiMgr = 
		    (WifiManager) ctx.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		String ssid = wifiInfo.getSSID();
		if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1){
			ssid = ssid.substring(1, ssid.length()-1);
		}
		return ssid;
	}

	/**
	 * Downloads the OUI blob over plain HTTP on port 80 and decrypts it for the success value. The
	 * raw downloaded bytes, not the decrypted text, go to OuiFileStore before
	 * ResponseParser.parseOui reads from the application context. The file is written even when
	 * decryption returns null; that case then reports failure. resListener is used without a null
	 * check, so it must be non-null.
	 */
	public static void downloadOuiFile(final RetryableCommand resListener)
	{
		Logger.logDebug(logTag, "downloadOUIFile");
		HttpCommand command = new HttpCommand();
		HttpCommand.Builder builder = new HttpCommand.Builder();
		// The builder only turns the path into the command string passed to setUrl.
		builder.setCommand("/dev/app/oui.bin");

		command.setHostAddr("download.homefilter.example");
		command.setPort(80);
		command.enableSSL(false);
		command.setUrl(builder.getCommandStr());
		command.execute(new HttpCommand.ResponseHandler()
		{
			@Override
			public void handleResponse(byte[] data)
			{
				Logger.logDebug(logTag, "Decrypting oui blob " + Integer.toString(data.length));
				String ouiStr = CircleConfig.getInstance().decrypt(data);
				Logger.logDebug(logTag, "ouiStr=" + ouiStr);
				Context ctx = CircleHomeApplication.context;
				OuiFileStore.writeOuiFile(ctx, data);
				ResponseParser.parseOui(ctx);
				if (ouiStr != null) {
					resListener.onSuccess(ouiStr);
				} else
					resListener.onFailure("Failed to parse oui file");
			}

			@Override
			public void handleException(Exception exc)
			{
				Logger.logWarnThrowable(logTag,
						"Error downloading OUIFile", exc);
				resListener.onFailure(exc.getMessage());

			}
		});
	}

	public static void getLatestFwVersionAsync(final RetryableCommand resListener)
	{
		// Runs getLatestFwVersion on HttpCommand's executor rather than AsyncTask's default serial
		// one. The var declaration keeps the anonymous subclass type, which is what lets
		// setListener be called on t; the listener is set before execution starts.
		var t = new AsyncTask<Void, Void, Void>()
		{
			RetryableCommand listener = null;
			@Override
			protected Void doInBackground(Void... params)
			{
				getLatestFwVersion(listener);
				return null;
			}

			AsyncTask<Void, Void, Void> setListener(RetryableCommand listener)
			{
				this.listener = listener;
				return this;
			}
		};
		t.setListener(resListener).executeOnExecutor(HttpCommand.getExecutor(), new Void[] {});
	}

	/**
	 * Fetches the version check response, sizes a char buffer from Content-Length, reads until the
	 * buffer is full or the stream ends, then splits the text on whitespace. Exactly six tokens
	 * put those at index 1, 3 and 5 into the cache as updater, firmware and database versions; any
	 * other count clears the cache.
	 */
	private static void getLatestFwVersion(RetryableCommand resListener)
	{
		String requestUrl = "http://download.homefilter.example/dev/firmware/check_version.php" + String.format("?%s=%s",
			"APP", "1");
		Logger.logDebug(logTag, "getLatestFWVersion(): requestUrl=" + requestUrl);
		BufferedReader in = null;
		InputStream is = null;
		HttpURLConnection connection = null;
		IOException errorException = null;

		try
		{
			// The URL passes through HttpCommand.mapUrl before opening, so the connection goes to
			// whatever address that mapping returns.
			URL url = new URL(HttpCommand.mapUrl(requestUrl));
			connection = (HttpURLConnection) url.openConnection();
			// Timeouts are in milliseconds: 3 s to connect and 7 s for each blocking read.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(7000);
			connection.setRequestMethod("GET");
			
			is = connection.getInputStream();
			BufferedInputStream isInput = new BufferedInputStream(is);
			in = new BufferedReader(new InputStreamReader(isInput));
			StringBuilder responseStrBuilder = new StringBuilder();
			int contentLength = connection.getContentLength();
			char responseString[];
			// A Content-Length of -1 means unknown and gets an 8,000,000-char buffer, and lengths
			// above 16,000,000 are capped there. Otherwise the buffer is exact, e.g. 42 gives a
			// 42-char buffer and the loop stops when pos reaches 42.
			if(contentLength < 0)
			{
				Logger.logDebug(logTag,"Unknown response length, getContentLength="+contentLength);
				responseString = new char[8000000];
			} else if(contentLength > 16000000)
			{
				Logger.logDebug(logTag,"response length too long, getContentLength="+contentLength);
				responseString = new char[16000000];
			} else
			{
				Logger.logDebug(logTag,"getContentLength="+contentLength);
				responseString = new char[contentLength];
			}
			int pos = 0;
			// read returns -1 at end of stream, so with an unknown length the loop normally ends
			// through this break; only the pos chars actually received are appended.
			while (pos < responseString.length)
			{
				int read = in.read(responseString, pos, responseString.length - pos);
				if(read <= 0)
				{
					Logger.logWarn(logTag,
						"Error reading response string from response during firmware version check");
					break;	
				}
				pos += read;
			}
			responseStrBuilder.append(responseString, 0, pos);

			String fwRespStr = responseStrBuilder.toString();
			// A response like "u 1.0 f 2.3 d 7" gives six tokens, so 1.0, 2.3 and 7 are cached.
			// Leading whitespace adds an empty first token, making seven and clearing the cache;
			// an empty body gives one token.
			String[] tokenizedVersionInfo = fwRespStr.split("\\s+");
			Logger.logDebug(logTag,
					"FW Version response string: " + fwRespStr + ", tokens.length=" + tokenizedVersionInfo.length);
			if (tokenizedVersionInfo.length == 6)
			{
				CacheMediator.getInstance().sFWVersionMapCache.put("updater_ver", tokenizedVersionInfo[1]);
				CacheMediator.getInstance().sFWVersionMapCache.put("firmware_ver", tokenizedVersionInfo[3]);
				CacheMediator.getInstance().sFWVersionMapCache.put("database_ver", tokenizedVersionInfo[5]);
				Logger.logDebug(logTag, "FW Version: " + CacheMediator.getInstance().sFWVersionMapCache.get("firmware_ver"));
			} else
			{
				CacheMediator.getInstance().invalidateFwVersionMapCache();
				Logger.logDebug(logTag, "FW Version cannot be read from response");
			}
			// The streams are closed only on this success path, while the finally block
			// disconnects the connection in every case.
			try
			{
				is.close();
			} catch (IOException e)
			{
				Logger.logWarnThrowable(logTag,
						"getLatestFWVersionAsync Error closing is", e);
			}
			try
			{
				isInput.close();
			} catch (IOException e)
			{
				Logger.logWarnThrowable(logTag,
						"getLatestFWVersionAsync Error closing in", e);
			}
			try
			{
				in.close();
			} catch (IOException e)
			{
				Logger.logWarnThrowable(logTag,
						"getLatestFWVersionAsync Error closing reader", e);
			}
		} catch(MalformedURLException malEx)
		{
			errorException = malEx;
			Logger.logWarnThrowable(logTag,
					"MalformedUrlException during firmware version check", errorException);
		} catch(IOException e)
		{
			errorException = e;
			Logger.logWarnThrowable(logTag,
					"IOException during firmware version check", errorException);
		}  finally
		{
			if(connection != null)
				connection.disconnect();
		}
		// Success here means only that no exception occurred; a response with the wrong token
		// count still reports "true".
		if(resListener != null)
		{
			if(errorException != null)
				resListener.onFailure(errorException.getMessage());
			else
				resListener.onSuccess("true");
		}
	}

	/**
	 * Points circleIpAddr back at the cached remoteAddr, or at the fixed remote host name when
	 * remoteAddr is null or blank; with remoteAddr unset, isRemoteNetwork then returns true.
	 */
	public static void invalidateSessionCircleIp(Context ctx)
	{
		String circleIpAddr = CacheDatabase.getValue(ctx, "remoteAddr");
		if(circleIpAddr == null || circleIpAddr.trim().isEmpty())
			circleIpAddr = "remote.homefilter.example";
		Logger.logDebug(logTag,
				"invalidateSessionCircleIp new addr:" + circleIpAddr);
		CacheDatabase.storeValue(ctx, "circleIpAddr", circleIpAddr);
	}
	
	/**
	 * SupplicantState.COMPLETED means the Wi-Fi link has finished authentication; it does not
	 * confirm an IP address or internet access. ctx must be non-null.
	 */
	public static boolean isWifiConnected(Context ctx)
	{
		final WifiManager wifiMgr = 
			(WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		final SupplicantState supplicantState = wifiInfo.getSupplicantState();
		boolean retVal = SupplicantState.COMPLETED.equals(supplicantState);
		return retVal;
	}
	
	/**
	 * True only when the current SSID passes Validation.isValidCircleSsid and the supplicant state
	 * is COMPLETED; an absent or invalid SSID returns false before the connection check and the
	 * log.
	 */
	public static boolean isConnectedToCircleHotspot(Context ctx)
	{
		boolean retVal = false;

		String circleSsid = getCurrentSsid(ctx);
		Logger.logDebug(logTag, "isConnectedToCircleHotspot ssid=" + circleSsid);

		boolean validSSID =
			Validation.isPresentAndNotNull(circleSsid) &&
			Validation.isValidCircleSsid(circleSsid);

		if(!validSSID)
			return false;
		
		boolean connected = isWifiConnected(ctx);
		retVal = connected;
		
		Logger.logDebug(logTag,
			String.format(
				Locale.ENGLISH,
				"isConnectedToCircleHotspot ssid=%s, validSSID=%b, connected=%b",
				circleSsid,
				validSSID,
				connected));
		
		return retVal;
	}
	
	/**
	 * Same checks as isConnectedToCircleHotspot, except that the SSID must equal hotspotSSID
	 * according to SsidUtil.areSsidsEqual rather than pass the SSID validator.
	 */
	public static boolean isConnectedToHotspot(Context ctx, String hotspotSSID)
	{
		boolean retVal = false;

		String currentSSID = getCurrentSsid(ctx);
		Logger.logDebug(logTag, "isConnectedToCircleHotspot currentSSID=" + currentSSID);

		boolean ssidMatches =
			Validation.isPresentAndNotNull(currentSSID) &&
			SsidUtil.areSsidsEqual(currentSSID, hotspotSSID);

		if(!ssidMatches)
			return false;
		
		boolean connected = isWifiConnected(ctx);
		retVal = connected;
		
		Logger.logDebug(logTag,
			String.format(
				Locale.ENGLISH,
				"isConnectedToCircleHotspot ssid=%s, currentSSID=%s, ssidMatches=%b, connected=%b",
				hotspotSSID,
				currentSSID,
				ssidMatches,
				connected));
		
		return retVal;
	}

}
