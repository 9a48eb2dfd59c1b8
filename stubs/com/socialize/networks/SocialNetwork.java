package com.socialize.networks;

/** Stand-in for Socialize's SocialNetwork: the networks the share dialog offers. */
public enum SocialNetwork {
	FACEBOOK, TWITTER
}
