/*
 * An abstract bridge reached through one shared instance held in a public static field. It
 * declares operations only by method name and parameter type, covering header lines and name-value
 * pairs for an EntityListener.Builder, tunnel sockets, TLS setup on an SSLSocket, connection
 * reuse, creation and release, route comparison, response codes and AttendeeWriter lookup. No
 * behaviour is defined here, so every result depends on the subclass assigned.
 */
package net.jalvovia.internal;

import connection.Allocation;
import connection.AttendeeEntity;
import connection.AttendeeWriter;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import httpclient.EntityListener;
import httpclient.EntityProvider;
import httpclient.EventEntity;
import httpclient.ReminderEntity;
import httpclient.TextValueEntity;
import httpclient.TimeListValueEntity;

public abstract class ConnectionBridge {
    /**
     * Static and non-final: this field is null until some code assigns it, and any later
     * assignment replaces it for every caller.
     */
    public static ConnectionBridge instance;

    public abstract void addHeaderLine(EntityListener.Builder builder, String line);
    public abstract void addHeaderPair(EntityListener.Builder builder, String name, String value);
    public abstract Socket createTunnel(EventEntity client, ReminderEntity route, Allocation allocation);
    public abstract void configureTls(EntityProvider serverProtocol, SSLSocket serverToClient, boolean client);
    public abstract boolean isReusable(EventEntity connectionPool, AttendeeEntity connection);
    public abstract AttendeeEntity newConnection(EventEntity connectionPool, ReminderEntity address, Allocation allocation, TimeListValueEntity route);
    public abstract void release(EventEntity connectionPool, AttendeeEntity connection);
    public abstract boolean equalsNonHost(ReminderEntity a, ReminderEntity b);
    public abstract int code(TextValueEntity.Code responseCode);
    public abstract AttendeeWriter streamAllocation(EventEntity connectionPool);
}
