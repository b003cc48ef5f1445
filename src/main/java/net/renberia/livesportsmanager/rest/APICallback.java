/*
 * Adapts Retrofit's callback to a single success hook: a 2xx response hands its body to onSuccess,
 * while an error status or a failed call shows an error dialog built from the stored context,
 * whose OK button runs the optional listener.
 */
package net.renberia.livesportsmanager.rest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

import net.renberia.livesportsmanager.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class APICallback<T> implements Callback<T> {

    @Nullable
    private DialogInterface.OnClickListener listener;
    private Context context;

    public APICallback(Context context, @Nullable DialogInterface.OnClickListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * This method generate an {@link AlertDialog} depending on error coming from server or network.
     *
     * @param fromServer True is server problem otherwise false.
     */
    private void generateDialog(boolean fromServer) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.err_title);
        dialog.setPositiveButton(R.string.ok, listener);
        dialog.setMessage(fromServer ? R.string.err_server : R.string.err_network);
        dialog.create().show();
    }

    public void onFail(boolean fromServer) {
        generateDialog(fromServer);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // isSuccessful covers status codes 200 to 299, and the body passed on may still be null;
        // any other status gets the server message.
        if (response.isSuccessful())
            onSuccess(response.body());
        else
            onFail(true);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Reached when no response arrived, so the network message is shown.
        onFail(false);
    }

    public abstract void onSuccess(T body);

}
