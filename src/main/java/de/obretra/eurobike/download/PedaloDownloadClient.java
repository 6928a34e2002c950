package de.obretra.eurobike.download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * Fetches the map list once. The delegate is called from doInBackground, so it runs on the
 * background thread, not the main thread.
 */
public class PedaloDownloadClient extends AsyncTask<Void,Void,Void> {

    public interface PedaloDownloadClientDelegate{
        void mapsParsed(List<MapItem> maps);
        void errorParsingMaps(final String errorMsg);
    }

    private static final String BASE_URL = "https://maps.example/action/";

    public interface PedaloService {
        @GET("map/")
        Call<PedaloMapResponse> getMaps();
    }

    private PedaloDownloadClientDelegate mDelegate;

    public PedaloDownloadClient(final PedaloDownloadClientDelegate pDelegate){
        mDelegate = pDelegate;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Retrofit requires the base URL to end in '/', and "map/" is resolved relative to it.
        // The system property eurobike.maps points the client at another map server.
        final Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(System.getProperty("eurobike.maps", BASE_URL))
                        .client(new OkHttpClient.Builder().build())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

        final PedaloService service = retrofit.create(PedaloService.class);
        final Call<PedaloMapResponse> mapCall = service.getMaps();

        try {
            // A blocking call, which is acceptable here because this runs off the main thread.
            final Response<PedaloMapResponse> response  = mapCall.execute();
            final PedaloMapResponse mapResponse = response.body();
            // an unsuccessful response has no body
            if (mapResponse == null) {
                mDelegate.errorParsingMaps(response.message());
                return null;
            }
            // The list can be null when the response lacks this field.
            mDelegate.mapsParsed(mapResponse.map_entries);

        } catch(IOException | RuntimeException ex){
            Log.e("PedaloDownloadClient","error executing getMaps",ex);
            // Network I/O errors and bodies the converter cannot read are reported this way.
            mDelegate.errorParsingMaps(ex.getLocalizedMessage());
        }
        return null;
    }

}
