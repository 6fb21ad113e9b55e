/*
 * IOException that also carries an HTTP status code and status message, kept apart from the
 * exception's own message.
 */
package errors;

import java.io.IOException;

public class StatusException extends IOException {

    public final String statusMessage;
    public final int statusCode;

    public StatusException(int statusCode, String statusMessage, String message) {
        super(message);
        this.statusMessage = statusMessage;
        this.statusCode = statusCode;
    }

}
