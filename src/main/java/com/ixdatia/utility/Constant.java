/*
 * Builds every server address the app uses from one loopback host whose port comes from the
 * standin.port system property, and holds the realtime messaging keys.
 */
package com.ixdatia.utility;

// These settings point at the stand-in servers on this machine (stubs/standin/StandInServer.java on loopback).
public class Constant {

	/**
	 * Integer.getInteger reads the property once, at class load; a missing or non-numeric value
	 * gives 8711, so all code in one JVM shares a single port.
	 */
	public static final int STANDIN_PORT = Integer.getInteger("standin.port", 8711);   // setting: -Dstandin.port
	public static final String STANDIN_HOST = "http://127.0.0.1:" + STANDIN_PORT;   // setting: stand-in servers on this machine
	public static final String SERVICE_URL = STANDIN_HOST + "/CabServices/";   // JPRS posts to SERVICE_URL + method
	public static final String iGoreServiceURL = STANDIN_HOST + "/igore/";     // callers append paths
	public static final String GOOGLE_API_HOST = STANDIN_HOST;  // takes the place of https://maps.googleapis.com and https://maps.google.com
	public static final String PAYTM_HOST = STANDIN_HOST;       // takes the place of https://secure.paytm.in and https://pguat.paytm.com
	public static final String PUBNUB_PUB_KEY = "pub-c-standin", PUBNUB_SUB_KEY = "sub-c-standin", PUBNUB_SECTRET_KEY = "sec-c-standin";
}
