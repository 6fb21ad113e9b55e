// Stand-in for the HTTP library's response (http-essentials): its status and its body.
package http;

public interface HttpResponse
{
    int status();

    HttpResponseEntity responseEntity();
}
