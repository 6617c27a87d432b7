/*
 * Declares HTTP GET, POST and stream-fetch operations that each take a URL and may throw.
 */
package com.fenvoria.vehiclemanager.map;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public interface Http {
	public boolean get(String url)throws MalformedURLException,IOException;
	public boolean post(String url)throws Exception;
	public InputStream getInputStream(String url)throws Exception;
}
