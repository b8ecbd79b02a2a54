/*
 * Checked exception that the merge methods throw, wrapping the IO, XML document and parser-setup
 * errors they catch, so callers handle one type; each constructor only passes its arguments to
 * Exception.
 */
package nl.veltetra.docmerge;

public class DocMergeException extends Exception {

	/**
	 * @param <code>serialVersionUID</code> of the bean.
	 */
	private static final long serialVersionUID = 1L;

	public DocMergeException() {
		super();
	}

	public DocMergeException(String pMessage) {
		super(pMessage);
	}

	public DocMergeException(Throwable pCause) {
		super(pCause);
	}

	public DocMergeException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	/**
	 * Lets a caller switch off suppressed exceptions and stack-trace capture, as Exception's
	 * protected four-argument constructor allows.
	 */
	public DocMergeException(String pMessage, Throwable pCause, boolean pEnableSuppression, boolean pWritableStackTrace) {
		super(pMessage, pCause, pEnableSuppression, pWritableStackTrace);
	}

}
