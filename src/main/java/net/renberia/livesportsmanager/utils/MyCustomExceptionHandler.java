package net.renberia.livesportsmanager.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.renberia.livesportsmanager.activities.ErrorActivity;

public class MyCustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context context;

    public MyCustomExceptionHandler(Context c) {
        context = c;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // Tag obligatoire, affiche un identifiant unique lors du fait du logcat
        final String TAG = "LSM";

        // Cette ligne affiche l'erreur dans le logcat pour ceux qu'ils sont des devs
        Log.e(TAG, "L'appli a planté : \n" + e.getMessage());

        // Lance la nouvelle activité, attention, nécessite d'être appelé à l’intérieur de l'appli
        Intent i = new Intent(context, ErrorActivity.class);
        // A Throwable is Serializable, so it can travel in the intent.
        i.putExtra("error", e);
        context.startActivity(i);

        // Status code pour s'assurer que l'appli va crash
        System.exit(2); // 0 c'est un succés, donc dans notre cas on met 2 pour dire que c'est une erreur

    }
}
