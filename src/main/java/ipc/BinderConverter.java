/*
 * Turns an IBinder into a value of type T, such as a typed interface.
 */
package ipc;

import android.os.IBinder;

public interface BinderConverter<T>
{
    T fromBinder(IBinder binder);
}
