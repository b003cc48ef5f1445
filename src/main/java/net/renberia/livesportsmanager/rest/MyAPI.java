/*
 * Builds the Retrofit service for the web services, reading the base URL and credentials from
 * config.properties in the assets. Each init call warns when offline, caches the properties,
 * rewrites the shared base URL and builds a client whose interceptor adds headers to each request
 * by auth mode. Its Gson routes every MyResponse through DeserializerJson for the given class.
 * Since urlPath is static, the basic signer uses the base URL of the latest init.
 */
package net.renberia.livesportsmanager.rest;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.utils.Tools;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyAPI {

    // Private params
    private static Properties properties;
    /**
     * Base URL of the most recent init, read again by the basic signer each time a request runs.
     */
    private static String urlPath;

    /**
     * Initialise the connection with Webservices.
     * Checks the connection, reads the config and sets up
     * the authorization in function of the auth mode.
     */
    public static APIServices init(final Context context, final Class objectClass, final String auth, int idSport) {

        // Test Connection
        if (!Tools.isOnline(context)) {
            // Shown when offline; its button ends the process through System.exit, while the setup
            // below still runs.
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.closing_app);
            alert.setMessage(R.string.text_closing_app);
            alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
            alert.create().show();
        }

        // Get Config
        if (properties == null) {
            // Loaded once per process, then reused by later init calls and by the basic signer.
            properties = new AssetsPropertyReader(context).getProperties("config.properties");
        }
        // Set URLPath
        if (idSport != 0) {
            // A nonzero sport id becomes an extra path segment, so sport 3 turns the configured
            // base into base followed by 3/, keeping the trailing slash Retrofit needs.
            urlPath = properties.getProperty("URLPath") + idSport + "/";
        } else {
            urlPath = properties.getProperty("URLPath");
        }

        // Init of Retrofit with HttpClient (for interception)
        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(final Chain chain) throws IOException {

                        Request.Builder requestBuilder = new Request.Builder();
                        // The mode is captured from init, so one service instance adds the same
                        // kind of headers to all its calls.
                        switch (auth) {
                            case "basic":
                                requestBuilder = BasicAuthentification(chain);
                                break;
                            case "no":
                                requestBuilder = noAuthentification(chain);
                                break;
                            case "bearer":
                                requestBuilder = BearerAuthentification(chain, context);
                                break;
                            default:
                                break;
                        }
                        return chain.proceed(requestBuilder.build());
                    }
                });

        // Passes each request on unchanged at the network level.
        okClientBuilder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request());
            }
        });

        OkHttpClient okClient = okClientBuilder.build();

        // JSON dates are read in this pattern, and data inside MyResponse is decoded as
        // objectClass or a list of it.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .registerTypeAdapter(MyResponse.class, new DeserializerJson(objectClass))
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlPath)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okClient)
                .build();

        return retrofit.create(APIServices.class);
    }

    /**
     * Don't authentified the communication with headers.
     */
    private static Request.Builder noAuthentification(Interceptor.Chain chain) {
        return chain.request().newBuilder();
    }

    /**
     * Authentify the communication with headers.
     * Basic authentification with signature.
     */
    private static Request.Builder BasicAuthentification(Interceptor.Chain chain) {
        // Create timestamp
        Request.Builder requestBuilder = chain.request().newBuilder();
        // Whole seconds since the epoch; the same value goes in X-Timestamp and into the signed
        // text.
        Long timestamp = System.currentTimeMillis() / 1000;
        requestBuilder.addHeader("X-Timestamp", timestamp.toString());

        // Collect String to hash :
        // METHOD /path/of/the/request TIMESTAMP
        // Récupère la méthode utilisée
        String completeURL = chain.request().url().toString();
        String methodURL = chain.request().method();

        // Get URL :
        int range_start = urlPath.length() - 2;
        // Keeps the last two characters of the base URL plus the rest, so with sport 3 a call to
        // teams signs 3/teams, plus any query string.
        String URLtohash = completeURL.substring(range_start);
        // Method, path and timestamp joined by single spaces, such as GET 3/teams followed by the
        // seconds.
        String toHash = methodURL + " " + URLtohash + " " + timestamp;

        Mac sha256_HMAC = null;
        try {
            sha256_HMAC = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Do Hash
        String webservicesPassword = properties.getProperty("WEBSERVICES_PWD");
        String webservicesUser = properties.getProperty("WEBSERVICES_USER");
        String b64Auth = "";
        try {
            // The configured password is the HMAC-SHA256 key; a missing property or any failure
            // here is caught below and leaves b64Auth empty.
            SecretKeySpec secret_key = new SecretKeySpec(webservicesPassword.getBytes("UTF-8"), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] bytes = sha256_HMAC.doFinal(toHash.getBytes("UTF-8"));
            StringBuilder hexHash = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF undoes sign extension: byte -1 gives ff, and byte 10 gives a,
                // padded to 0a so each byte makes two hex digits.
                String hex = Integer.toHexString(0xFF & aByte);
                if (hex.length() == 1) {
                    hexHash.append('0');
                }
                hexHash.append(hex);
            }
            String hash = hexHash.toString();

            // Make up the "AUTHORIZATION" code
            b64Auth = Base64.encodeToString((webservicesUser + ":" + hash).getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Add Authentification to headers
        requestBuilder.addHeader("Authorization", "Basic " + b64Auth);
        return requestBuilder;
    }

    /**
     * Authentify the communication with headers.
     * Classic bearer authentification.
     */
    private static Request.Builder BearerAuthentification(Interceptor.Chain chain, Context context) {
        // Create timestamp
        Request.Builder requestBuilder = chain.request().newBuilder();
        // Bearer requests carry the same seconds timestamp; the init context must be a
        // MainActivity with a current user, because the token is read from it.
        requestBuilder.addHeader("X-Timestamp", Long.valueOf(System.currentTimeMillis() / 1000).toString());

        //Get Current User
        String token = ((MainActivity) (context)).getCurrentUser().getAccess_token();

        //Add Authentification to headers
        requestBuilder.addHeader("Authorization", "Bearer " + token);
        return requestBuilder;
    }

}
