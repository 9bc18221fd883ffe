// Stand-in for the report server SDK's answer to a remote invocation.
package quararix.sdk;

public class InvokeResult {
	private final boolean succeed;
	private final Object result;

	public InvokeResult(boolean succeed, Object result) {
		this.succeed = succeed;
		this.result = result;
	}

	public boolean isSucceed() {
		return succeed;
	}

	/** The service's answer, or its error message when the call failed. */
	public Object getResult() {
		return result;
	}
}
