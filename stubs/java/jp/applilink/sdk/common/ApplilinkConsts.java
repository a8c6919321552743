// Stand-in for the AppliLink ad SDK (outside code, not rebuilt): the constants the project uses.
package jp.applilink.sdk.common;

public class ApplilinkConsts {
	public enum Environment { RELEASE, SANDBOX }

	public enum AdModel { LIST, PERMANENT, INTERSTITIAL, AREA_RECTANGLE, AREA_SQUARE }

	public enum AdVerticalAlign { MIDDLE, TOP, BOTTOM }
}
