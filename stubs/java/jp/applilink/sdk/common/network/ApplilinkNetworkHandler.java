// Stand-in for the AppliLink ad SDK (outside code, not rebuilt): the answer to a request.
package jp.applilink.sdk.common.network;

public interface ApplilinkNetworkHandler {
	void onSuccess(Object result);

	void onFailure(Throwable e);
}
