package com.socialize.api.action;

/** Stand-in for Socialize's ShareType: the kind of share; OTHER is a plain share through the device's own apps. */
public enum ShareType {
	OTHER
}
