/*
 * Subclass of BfMobileAppPlugin whose constructor ignores both arguments and runs only the
 * superclass no-argument constructor.
 */
package com.prilatia.brainfriend.mobile.android;

import org.apache.cordova.CordovaWebView;

public class WebAppInterface extends BfMobileAppPlugin {

	public WebAppInterface(CordovaWebView w, BrainFriendMobile m) {
		
	}
}
