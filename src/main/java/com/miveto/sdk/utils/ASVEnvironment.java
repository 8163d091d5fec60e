package com.miveto.sdk.utils;

public class ASVEnvironment implements ASVConstant {

	/**
	 * Gives the ad server's host for the request's "env": "dev", "qa", "stg" and "prod" name
	 * the SDK's servers; any other value is the host[:port] itself.
	 */
	public static String takeAction(String env) {
		if ("dev".equals(env))
			return DEVURL;
		else if ("qa".equals(env))
			return QAURL;
		else if ("stg".equals(env))
			return STGURL;
		else if ("prod".equals(env))
			return PRODURL;
		// Any other value, null included, passes through unchanged as the host.
		return env;
	}
}
