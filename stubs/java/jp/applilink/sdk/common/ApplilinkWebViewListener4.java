// Stand-in for the AppliLink ad SDK (outside code, not rebuilt): screen callbacks with the movie events.
package jp.applilink.sdk.common;

public interface ApplilinkWebViewListener4 extends ApplilinkWebViewListener2 {
	void onSoundUseStarted(ApplilinkListenerContainer listenerContainer);

	void onSoundUseFinished(ApplilinkListenerContainer listenerContainer);

	void onMovieFinished(ApplilinkListenerContainer listenerContainer);
}
