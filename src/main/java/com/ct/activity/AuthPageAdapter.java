/*
 * Hides the ShareSDK logo when the authorization page is created.
 */
package com.ct.activity;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class AuthPageAdapter extends AuthorizeAdapter {
	@Override
	public void onCreate() {
		hideShareSDKLogo();
	}
}
