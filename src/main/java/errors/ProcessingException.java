/*
 * Checked exception that carries a description and cause, or neither.
 */
package errors;

public class ProcessingException extends Exception {
	
	public ProcessingException() {
		super();
	}
	
	public ProcessingException(String desc, Throwable throwable) {
		super(desc, throwable);
	}

}
