// Stand-in for the AppliLink ad SDK (outside code, not rebuilt): callbacks of an ad screen or area.
package jp.applilink.sdk.common;

public interface ApplilinkWebViewListener2 {
	void onOpened(ApplilinkListenerContainer listenerContainer);

	void onLoaded(ApplilinkListenerContainer listenerContainer);

	void onClosed(ApplilinkListenerContainer listenerContainer);

	void onClosedWithError(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str);

	void onFailedOpen(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str, Throwable throwable);

	void onFailed(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str, Throwable throwable);
}
