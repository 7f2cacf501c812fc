package de.dalmerix.kwnoisemeasuringandroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {
	
	private Utilities() {}
	
    /**
     * Read out version from android manifest
     * 
     * @return version name and formatted release date, or null if the package is not found
     */
    public static String getVersion(Context context) {
        String version = null;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The release_date resource must be yyyy-MM-dd; otherwise the version ends with empty
            // parentheses, as in "1.2 ()".
            String releaseDate = formatReleaseDate(context.getResources().getString(R.string.release_date));
            version = pinfo.versionName + " (" + releaseDate + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Format the release date string (yyyy-MM-dd) from the resources for
     * display; returns an empty string if it cannot be parsed.
     */
    private static String formatReleaseDate(String dateFromStrings) {
        String formatedDate = "";
        try {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = inputDateFormat.parse(dateFromStrings);

            SimpleDateFormat outDateFormat = new SimpleDateFormat();
            // Month abbreviations follow the device's default locale, so the output varies between
            // devices.
            outDateFormat.applyPattern("dd. MMM yyyy");
            formatedDate = outDateFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatedDate;
    }

    /**
     * Returns the MD5 hash for the given string
     * 
     * @param md5
     * @return the hash as hex string, or an empty string if MD5 is unavailable
     */
    public static String md5sum(String md5) {
        String md5sum = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII input depends
            // on that encoding.
            md.update(md5.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, so byte -1 is written as
                // "ff" rather than "ffffffff"; bytes below 16 keep their leading zero.
                hexString.append(String.format("%02x", 0xFF & digest[i]));
            }
            md5sum = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5sum;
    }
}
