// Stand-in for the AppliLink ad SDK (outside code, not rebuilt): what every screen callback receives.
package jp.applilink.sdk.common;

public class ApplilinkListenerContainer {
}
