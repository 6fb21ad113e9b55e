/*
 * Declares the HTTP method abstraction and two kept constants, GET and POST. Interface fields
 * initialise in order, so the helpers build HEAD, then PUT, DELETE, CONNECT, OPTIONS, TRACE and
 * PATCH as discarded instances.
 */
package http.constants;

import methods.BodyMethod;
import methods.CustomHttpMethod;
import methods.PlainMethod;

public interface HttpMethod {
    HttpMethod GET = new CustomHttpMethod("GET", false);
    HttpMethod POST = initPost();

    static HttpMethod initPost() {
        new CustomHttpMethod("HEAD", false);
        return new BodyMethod("POST", true);
    }

    boolean registered = registerMethods();

    static boolean registerMethods() {
        new PlainMethod("PUT", true);
        new PlainMethod("DELETE", false);
        new BodyMethod("CONNECT", false);
        new CustomHttpMethod("OPTIONS", true);
        new CustomHttpMethod("TRACE", false);
        new BodyMethod("PATCH", true);
        return true;
    }

    boolean isIdempotent();

    String methodName();

    boolean permitsBody();
}
