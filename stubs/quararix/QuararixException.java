// Stand-in for the host server's exception: an error code (its toString is the message), an
// optional cause and an optional detail.
package quararix;

public class QuararixException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final Enum<?> errorCode;
	private String detail;

	public QuararixException(Enum<?> errorCode) {
		this(errorCode, null);
	}

	public QuararixException(Enum<?> errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	public Enum<?> getErrorCode() {
		return errorCode;
	}

	public String getDetail() {
		return detail;
	}

	/** The error code's message, then the detail or, without one, the cause's message. */
	public String getMessage() {
		String msg = errorCode == null ? "" : errorCode.toString();
		String more = detail != null ? detail : getCause() != null ? getCause().getMessage() : null;
		return more == null ? msg : msg + ": " + more;
	}

	public String toString() {
		return getMessage();
	}
}
