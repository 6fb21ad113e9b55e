package apiconfig;

import android.content.Context;
import android.content.Intent;

import com.taltevel.smoothsetup.services.delegating.DelegatingTalteVelApiService;

import java.io.IOException;

import binding.ServiceBinder;
import ipc.TimedFuture;

/**
 * A resource of the provider's API, fetched through the app's own API service (com.taltevel.action.API_SERVICE) from the
 * API's base URI ({@link ApiUri}).
 */
public final class ApiResource
{
    private final Context context;
    private final String resource;


    public ApiResource(Context context, String resource)
    {
        this.context = context;
        this.resource = resource;
    }


    /**
     * The JSON text of the resource. Blocks, so it must not run on the main thread.
     */
    public String value() throws IOException
    {
        TimedFuture<ApiConfig> apiService = new ServiceBinder<>(context,
                new Intent("com.taltevel.action.API_SERVICE").setPackage(context.getPackageName()),
                DelegatingTalteVelApiService::apiClient);
        try
        {
            return apiService.awaitResult(10000L).get(new ApiUri(context).value(), resource);
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("API service not available", e);
        }
        finally
        {
            apiService.release();
        }
    }
}
