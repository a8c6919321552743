/*
 * Carries a billing response code and message as a checked exception. The constructor builds an
 * IabResult from them, and callers read the failure through getResult.
 */
package jp.obririx.android.inappbilling;

/**
 * A failed in-app billing operation, carrying its result.
 */
public class IabException extends Exception {

	private static final long serialVersionUID = 1L;

	private IabResult mResult;

	public IabException(int response, String message) {
		this(response, message, null);
	}

	public IabException(int response, String message, Exception cause) {
		super(message, cause);
		mResult = new IabResult(response, message);
	}

	public IabResult getResult() {
		return mResult;
	}
}
