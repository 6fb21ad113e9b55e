/*
 * Declares the HTTP status abstraction and a set of shared status constants. The interface's
 * fields initialise top to bottom on first use. Several come from static helpers that each build a
 * run of SimpleStatus values in ascending code order, keep only the last one and discard the rest,
 * so any effect of the discarded ones comes from their constructors. The trailing registered field
 * runs one more such helper once every named constant exists.
 */
package http.constants;

import status.DefaultStatus;
import status.SimpleStatus;

public interface HttpStatus {
    HttpStatus OK = initOk();

    /**
     * Runs first: builds a DefaultStatus and the codes 100 to 102, then returns 200 as OK.
     */
    static HttpStatus initOk() {
        new DefaultStatus();
        new SimpleStatus(100, "Continue");
        new SimpleStatus(101, "Switching Protocols");
        new SimpleStatus(102, "Processing");
        return new SimpleStatus(200, "OK");
    }

    HttpStatus MOVED_PERMANENTLY = initMovedPermanently();

    /**
     * Builds the codes 201 to 207 and 300 as discarded instances, then returns 301.
     */
    static HttpStatus initMovedPermanently() {
        new SimpleStatus(201, "CREATED");
        new SimpleStatus(202, "Accepted");
        new SimpleStatus(203, "Non-Authoritative Information");
        new SimpleStatus(204, "No Content");
        new SimpleStatus(205, "Reset Content");
        new SimpleStatus(206, "Partial Content");
        new SimpleStatus(207, "Multistatus");
        new SimpleStatus(300, "Multiple Choices");
        return new SimpleStatus(301, "Moved Permanently");
    }

    HttpStatus FOUND = new SimpleStatus(302, "Found");
    HttpStatus SEE_OTHER = new SimpleStatus(303, "See Other");
    HttpStatus TEMPORARY_REDIRECT = initTemporaryRedirect();

    /**
     * Builds 304 and 305 before returning 307; no code in this interface builds 306.
     */
    static HttpStatus initTemporaryRedirect() {
        new SimpleStatus(304, "Not Modified");
        new SimpleStatus(305, "Use Proxy");
        return new SimpleStatus(307, "Temporary Redirect");
    }

    HttpStatus PERMANENT_REDIRECT = new SimpleStatus(308, "Permanent Redirect");
    HttpStatus BAD_REQUEST = new SimpleStatus(400, "Bad Request");
    HttpStatus UNAUTHORIZED = new SimpleStatus(401, "Unauthorized");
    HttpStatus NOT_FOUND = initNotFound();

    /**
     * Builds 402 and 403 as discarded instances, then 404 for NOT_FOUND.
     */
    static HttpStatus initNotFound() {
        new SimpleStatus(402, "Payment Required");
        new SimpleStatus(403, "Forbidden");
        return new SimpleStatus(404, "Not Found");
    }

    HttpStatus PAYLOAD_TOO_LARGE = initPayloadTooLarge();

    /**
     * Walks through 405 to 412 in order before returning 413.
     */
    static HttpStatus initPayloadTooLarge() {
        new SimpleStatus(405, "Method Not Allowed");
        new SimpleStatus(406, "Not Acceptable");
        new SimpleStatus(407, "Proxy Authentication Required");
        new SimpleStatus(408, "Request Timeout");
        new SimpleStatus(409, "Conflict");
        new SimpleStatus(410, "Gone");
        new SimpleStatus(411, "Length Required");
        new SimpleStatus(412, "Precondition Failed");
        return new SimpleStatus(413, "Payload Too Large");
    }

    HttpStatus URI_TOO_LONG = new SimpleStatus(414, "URI Too Long");
    boolean registered = registerStatuses();

    /**
     * Runs last: codes 415 to 507 get instances but no field, and 416, 418 to 421 and 425 are not
     * among them.
     */
    static boolean registerStatuses() {
        new SimpleStatus(415, "Unsupported Media Type");
        new SimpleStatus(417, "Expectation Failed");
        new SimpleStatus(422, "Unprocessable Entity");
        new SimpleStatus(423, "Locked");
        new SimpleStatus(424, "Failed Dependency");
        new SimpleStatus(426, "Upgrade Required");
        new SimpleStatus(500, "Internal Server Error");
        new SimpleStatus(501, "Not Implemented");
        new SimpleStatus(502, "Bad Gateway");
        new SimpleStatus(503, "Service Unavailable");
        new SimpleStatus(504, "Gateway Timeout");
        new SimpleStatus(505, "HTTP Version Not Supported");
        new SimpleStatus(506, "Variant Also Negotiates");
        new SimpleStatus(507, "Insufficient Storage");
        return true;
    }

    /**
     * Redeclaring equals here imposes nothing, since every implementing class already inherits
     * equals from Object.
     */
    @Override
    boolean equals(Object obj);

    int code();

    boolean isError();

    boolean isInformational();

    boolean isRedirect();

    String reason();
}
