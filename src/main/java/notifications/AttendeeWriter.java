/*
 * Turns one XML resource into an Android notification builder. It skips to the first start tag,
 * requires a notification element with a non-empty title, and reads the icon, channel and tap
 * target from its attributes. Texts are read through the given ReminderEntity, which also gives
 * the package the tap intent is addressed to. createNotification just builds what createBuilder
 * returns.
 */
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import entities.ReminderEntity;
import errors.ResourceException;


/**
 * Builds notifications from an XML resource of the form
 * <pre>
 * &lt;notification title="@string/.." text="@string/.." icon="@drawable/.." channel="channel id"
 *     broadcast="action sent to this app on tap" activity="activity class started on tap" /&gt;
 * </pre>
 */
public final class AttendeeWriter
{
	private AttendeeWriter()
	{
	}


	public static Notification.Builder createBuilder(Context context, int xmlRes, ReminderEntity resources)
		throws IOException, XmlPullParserException, ResourceException
	{
		XmlResourceParser parser = context.getResources().getXml(xmlRes);
		try
		{
			int event;
			// This skips the document start and anything before the first element; reaching the
			// end of the document first means the resource holds no element at all.
			while ((event = parser.next()) != XmlPullParser.START_TAG)
			{
				if (event == XmlPullParser.END_DOCUMENT)
				{
					throw new ResourceException("no notification in resource " + xmlRes);
				}
			}
			if (!"notification".equals(parser.getName()))
			{
				throw new ResourceException("unexpected element " + parser.getName() + " in resource " + xmlRes);
			}

			CharSequence title = resources.text(parser, "title");
			if (TextUtils.isEmpty(title))
			{
				throw new ResourceException("notification without title in resource " + xmlRes);
			}
			// Without an icon attribute the platform's sync icon is used.
			int icon = parser.getAttributeResourceValue(null, "icon", android.R.drawable.stat_notify_sync);
			String channel = parser.getAttributeValue(null, "channel");

			// A missing channel attribute falls back to the channel id "default".
			Notification.Builder builder = new Notification.Builder(context, channel == null ? "default" : channel);
			builder.setContentTitle(title);
			builder.setContentText(resources.text(parser, "text"));
			builder.setSmallIcon(icon);
			builder.setAutoCancel(true);
			builder.setWhen(System.currentTimeMillis());

			String broadcast = parser.getAttributeValue(null, "broadcast");
			String activity = parser.getAttributeValue(null, "activity");
			// broadcast wins when both attributes are set; with neither, the notification gets no
			// tap action.
			if (broadcast != null)
			{
				Intent intent = new Intent(broadcast).setPackage(resources.packageName());
				// xmlRes doubles as the request code, so each resource has its own PendingIntent,
				// and FLAG_UPDATE_CURRENT updates an existing one for the same resource with this
				// intent's extras.
				builder.setContentIntent(PendingIntent.getBroadcast(context, xmlRes, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			}
			else if (activity != null)
			{
				Intent intent = new Intent().setClassName(resources.packageName(), activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				builder.setContentIntent(PendingIntent.getActivity(context, xmlRes, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			}
			return builder;
		}
		finally
		{
			// This runs on every exit, so the parser is released also when a ResourceException or
			// parse error is thrown.
			parser.close();
		}
	}


	public static Notification createNotification(Context context, int xmlRes, ReminderEntity resources)
		throws IOException, XmlPullParserException, ResourceException
	{
		return createBuilder(context, xmlRes, resources).build();
	}
}
