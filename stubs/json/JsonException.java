// Stand-in for json.JsonException, the JSON library's (unchecked) error: a text that is no valid JSON,
// or a member of the wrong type.
package json;

public class JsonException extends RuntimeException
{
    public JsonException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
