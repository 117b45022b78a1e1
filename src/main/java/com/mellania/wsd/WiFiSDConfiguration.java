/*
 * Shared constants: length limits for SSIDs, keys, login and guest credentials, a thumbnail cache
 * cap, and preference keys with defaults. Activities implement this interface to use the constants
 * unqualified.
 */
package com.mellania.wsd;

public interface WiFiSDConfiguration {
	int MAX_SSID_NAME_LENGTH = 32;
	int MAX_SSID_KEY_LENGTH = 64;
	int MAX_STA_SSIDS = 3;
	int MAX_USERNAME_LENGTH = 16;
	int MAX_PASSWORD_LENGTH = 16;
	int MIN_USERNAME_LENGTH = 5;
	int MIN_PASSWORD_LENGTH = 3;
	int MAX_CACHE_THUMB = 100;
	
	int MIN_GUEST_NAME_LENGTH = 5;
	int MAX_GUEST_NAME_LENGTH = 8;
	int MIN_GUEST_PASSWORD_LENGTH = 3;
	int MAX_GUEST_PASSWORD_LENGTH = 8;
	
	String PREF_USERNAME = "username";
	String PREF_PASSWORD = "password";
	String PREF_LOCAL_PATH = "localPath";
	String DEFAULT_LOCAL_PATH = "shareFolder";
	boolean ALLOWED_AUTO_LOGIN=true;
	
}
