// Stand-in for the GCM client library's message type resolver: the type of a received message intent,
// its "message_type" extra, or "gcm" (a normal message) when it has none.
package messaging;

import android.content.Context;
import android.content.Intent;

public class MessageSourceResolver
{
    private MessageSourceResolver()
    {
    }


    public static MessageSourceResolver getInstance(Context context)
    {
        return new MessageSourceResolver();
    }


    public String getSource(Intent intent)
    {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
