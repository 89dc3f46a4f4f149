// Stand-in for ShareSDK's authorize page adapter: the stand-in shows no authorize page of its own.
package cn.sharesdk.framework.authorize;

public class AuthorizeAdapter {
	public void onCreate() {
	}

	protected void hideShareSDKLogo() {
	}
}
