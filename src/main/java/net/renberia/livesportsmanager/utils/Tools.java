package net.renberia.livesportsmanager.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Tools {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Deletes the folder's content and the folder itself.
     */
    public static void deleteDirectoryTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectoryTree(child);
            }
        }
        file.delete();
    }

    /**
     * Opens Android's share chooser with the message, and the image when there is one.
     */
    public static void shareImage(Bitmap image, Context context, String message, String chooserTitle) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        if (image != null) {
            String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), image, chooserTitle, null);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        }
        context.startActivity(Intent.createChooser(share, chooserTitle));
    }

    /**
     * Reads the wall-clock time that date shows in the device's zone as a time in the zone from,
     * and returns the Date that shows, in the device's zone, the wall-clock time of that instant
     * in the zone to. With from UTC and to Europe/Paris, 10:00 gives 11:00 in winter.
     */
    public static Date convertDate(Date date, String from, String to) throws ParseException {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat device = new SimpleDateFormat(pattern, Locale.FRANCE);
        SimpleDateFormat fromFormat = new SimpleDateFormat(pattern, Locale.FRANCE);
        fromFormat.setTimeZone(TimeZone.getTimeZone(from));
        SimpleDateFormat toFormat = new SimpleDateFormat(pattern, Locale.FRANCE);
        toFormat.setTimeZone(TimeZone.getTimeZone(to));
        Date instant = fromFormat.parse(device.format(date));
        return device.parse(toFormat.format(instant));
    }
}
