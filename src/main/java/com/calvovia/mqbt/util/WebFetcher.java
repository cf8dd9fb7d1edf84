package com.calvovia.mqbt.util;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.settings.PropertiesIni;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

public class WebFetcher {
	
	private Logger log;
	private PropertiesIni settings;
	
	public WebFetcher(PropertiesIni props) {
		super();
		this.log = Logger.getLogger(MQBT.class);
		this.settings = props;
	}


	/**
	 * Fetches the first line of the given URL. If the first attempt fails, the system proxy settings
	 * are inspected and the fetch is tried once more.
	 * 
	 * @param url the HTTPS URL to read
	 * @return the first non-empty line, or null
	 */
	public String fetch(String url) {
		String result = null;
		try {
			result = fetchOnce(url);
		} catch (Exception e) {
			// Failures are logged at debug level only; the caller just sees null.
			log.debug("Exception: {1} " + e.getLocalizedMessage());
			detectProxy();
	     	try {
	     		result = fetchOnce(url);
	     	} catch (Exception e2) {
	     		log.debug("Exception: {2} " + e2.getLocalizedMessage());
	     	}
		}

		// The proxy properties are cleared JVM-wide, including any set elsewhere, but only when a
		// listen address is configured.
		if (!"".equals(settings.getListenAddress())) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");

			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		return result;
	}

	/**
	 * Fetches the given url once, using the configured proxy if one is set.
	 * 
	 * @param url the HTTPS URL to read
	 * @return the first non-empty line, or null
	 * @throws Exception if the connection or the read fails
	 */
	private String fetchOnce(String url) throws Exception {
		HttpsURLConnection c = null;

		String result = null;

		// System properties affect every connection in the JVM while they are set. Both proxy
		// types use the HTTP port setting.
		if (!"".equals(settings.getListenAddress())) {
			System.setProperty("http.proxyHost", settings.getListenAddress());
			System.setProperty("http.proxyPort", settings.getHttpPort());
			System.setProperty("https.proxyHost", settings.getListenAddress());
			System.setProperty("https.proxyPort", settings.getHttpPort());
		}

		SSLContext context; 
		context = SSLContext.getInstance("TLS");
		// default trust managers, so server certificates are validated
		context.init(new KeyManager[0], null, new SecureRandom());
		// setDefault replaces the default context for the whole JVM, on every call.
		SSLContext.setDefault(context);
		c = (HttpsURLConnection) new URL(url).openConnection();

		// Reading headers forces the connection. Index 0 is the status line, whose key is null but
		// whose value is not, so the loop stops at the first index where both are null.
		for (int i = 0;; i++) {
			String headerName = c.getHeaderFieldKey(i);
			String headerValue = c.getHeaderField(i);

			if (headerName == null && headerValue == null) {
				// No more headers
				break;
			}
		}

		BufferedReader rd = null;
		StringBuffer sb = new StringBuffer();
		String line;
		try {
			rd = new BufferedReader(new InputStreamReader(c.getInputStream()));
			while ((line = rd.readLine()) != null) {
				// Lines are joined with ';' and split again, so a ';' inside the first line also
				// ends the first row. A body "a;b" yields "a".
				sb.append(line + ";");
			}
		} finally {
			if (rd != null) {
				rd.close();
			}
		}
		String[] rows = sb.toString().split(";");
		if (rows.length > 0) {
			if (rows[0] != null && !"".equals(rows[0].trim())) {
				result = rows[0].trim();
			}
		}

		if (result != null) {
			log.debug("Received data is '" + result + "'");
		} else {
			log.debug("Received data is null");
		}

		return result;
	}

	/**
	 * Turns on system proxies only for the select call; finally clears the setting again even on
	 * error. Stops at the first proxy that has an address.
	 */
	private void detectProxy() {

		try {
			System.setProperty("java.net.useSystemProxies", "true");

			// select only asks which proxy applies to this URI; no connection is made.
			List<Proxy> plist = ProxySelector.getDefault().select(new URI("http://www.google.com/"));

			for (Proxy proxy : plist) {
				log.debug("proxy hostname : " + proxy.type());
				// A DIRECT proxy has a null address, hence the null check.
				InetSocketAddress addr = (InetSocketAddress) proxy.address();

				if (addr == null) {
					log.debug("No Proxy");
				} else {
					log.debug("proxy hostname : " + addr.getHostName());
					log.debug("proxy port : " + addr.getPort());

					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.clearProperty("java.net.useSystemProxies");
		}

	}
}
