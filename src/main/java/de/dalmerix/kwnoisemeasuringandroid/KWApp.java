/*
 * Application-wide hub for static state and helpers. onCreate stores the instance, reads the debug
 * flag and registers the singletons and per-screen models that screens fetch by tag through
 * getFlowModels. activityStarted and activityStopped keep one currentActivity pointer, which
 * getVersionString relies on. The remaining static helpers build dialogs and toasts, read assets
 * and raw resources, start view and share intents, run work on AsyncTask threads and read the
 * telephony device id. Many helpers reach a context through getInstance, so they work only after
 * onCreate has run and before quitApplication clears it.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class KWApp extends Application {

    /**
     * computeIMEI returns DEVICE_ID_FOR_SIMULATOR in place of any device id equal to this value.
     */
    private final static String DEVICE_ID_FROM_SIMULATOR="000000000000000";
    private final static String DEVICE_ID_FOR_SIMULATOR="1971b8df0a9dccfd";

    private static final String TAG= "KWApp";

    /**
     * Posting a message with what == PLEASE_MAKE_TOAST to this handler
     * shows the String stored under TOAST_MESSAGE in its data as a toast.
     */
    public static final int PLEASE_MAKE_TOAST = 814123;
    public static final String TOAST_MESSAGE = "TOAST_MESSAGE";
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates it, here
     * the thread that first loads KWApp. Messages with any other what value are ignored.
     */
    public static Handler uiThreadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==PLEASE_MAKE_TOAST) {
                String messageText = msg.getData().getString(TOAST_MESSAGE);
                // The toast uses the application instance as context, so it needs onCreate to have
                // run.
                Toast.makeText(KWApp.getInstance(), messageText, Toast.LENGTH_SHORT).show();
            }
            }
    };

    /**
     * Only activityStarted, activityStopped and quitApplication write this. It is null between a
     * stop and the next start.
     */
    private static KWActivity currentActivity = null;

    private static KWApp _instance;
    /**
     * Stays true until onCreate replaces it with the have_debug_mode resource.
     */
    public static boolean haveDebugMode = true;

    /**
     * Reads versionCode of this package. It returns "0" if the package is not found, and null if
     * any other exception occurs, because that catch leaves s unset.
     */
    public static String getVersionNumberAsString() {
        String s = null;
        try {
            PackageInfo pInfo = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0);
            Log.d("versioncode ", " version "+pInfo.versionCode);
            s = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            s = "0";
        } catch (Exception e){
        }

        return s;
    }

    /**
     * Holds only the most recently shown progress dialog. Showing another overwrites the
     * reference, so hideProgressDialog reaches only the latest one.
     */
    private static ProgressDialog progressDialog =  null;

    public static String getVersionString(Context context) {
        String s;
        try {
            // The package name is read through the current activity, so an activity must have been
            // started.
            PackageInfo pi = context.getPackageManager().getPackageInfo(KWApp.getCurrentActivity().getString(R.string.app_package_name), PackageManager.GET_SIGNATURES);
            // For versionName 1.2 and versionCode 7 this gives "version1.2 (7)", with no space
            // after "version".
            s = "version" + pi.versionName + " (" + String.valueOf(pi.versionCode) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            s = "version unknown";
        }
        return s;
    }


    /**
     * This "current activity" is set whenever an activity is started or stopped.
     * There can only be 1 running activity, therefore there is a central static pointer to that activity.
     * Useful for displaying alerts and showing the activity is in background.
     */
    public static void activityStarted(KWActivity activity) {
        // Both branches assign the new activity. The else branch only logs that the previous
        // activity never reported its stop.
        if (currentActivity==null) {
            currentActivity = activity;
        } else {
            Log.e(TAG,"activity started while current activity is not yet stopped");
            currentActivity = activity;
        }
    }

    public static void activityStopped(KWActivity activity) {
        // Compares references, so a stop from an activity that was already replaced leaves the
        // newer pointer in place.
        if (currentActivity==activity) {
            currentActivity = null;
        } else {
            Log.e(TAG,"activity stopped while current activity is different");
        }
    }

    public static KWActivity getCurrentActivity() {
        return currentActivity;
    }



    //region intialization in onCreate
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance works for the singletons and models built below.
        _instance = this;
        Log.d(TAG, "onCreate");

        // Any resource value other than the exact string "true" turns debug mode off.
        haveDebugMode = getResources().getString(R.string.have_debug_mode).equals("true");

        initializeSingletons();
    }

    /**
     * In order to start the program, the singleton factory needs to know the classes of all singletons
     * that need to be used
     */
    @SuppressWarnings("unchecked") // casting a Class<?> does not need to be verified
    private void initializeSingletons() {
        // Each listed class is made once through SingletonFactory. The models map filled below
        // then holds these instances.
        Class<?>[] singletonClasses = new Class<?>[] {
                ActivityFlowAndModels.class,
                ManageBatchActivityModel.class
        };
        for (Class<?> c: singletonClasses) {
            SingletonFactory.makeSingleton((Class)c);
        }

        // Screens look up their model under their TAG() string. ListOfBatches casts what it finds
        // under its tag to ListOfBatchesModel, so each key and its stored type must match.
        getFlowModels().models.put(ManageBatch.TAG(), SingletonFactory.getSingletonOrMakeNew(ManageBatchActivityModel.class));
        // Unlike ManageBatchActivityModel, this model is built directly with the application as
        // context rather than through SingletonFactory.
        ListOfBatchesModel model = new ListOfBatchesModel(this);
        getFlowModels().models.put(ListOfBatches.TAG(), model);
    }

    //endregion intialization in onCreate
    //region "utility" functions

    // Copies an asset into a given file, overwriting if it exists
    public static void copyFileAsset(Context context, String assetName, File toFile) {
        // IOExceptions are printed and not rethrown, so the caller cannot tell that it failed.
        // toFile may be left partly written.
        //open the asset, and the target file as the output stream; both are closed on errors too
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(toFile))
        {
            //transfer bytes from the input to the output file
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream. Each chunk of up to 1024 bytes is written with its
            // actual length, so a final read of 300 bytes writes only 300.
            int read = in.read(buffer);
            while(read != -1){
                out.write(buffer, 0, read); // write
                read = in.read(buffer);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static String readAssetIntoString(Context context,String assetName) {
        // On an IOException, whatever was read so far is returned, possibly an empty string.
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        try
        {
            //open the asset
            InputStream in = context.getAssets().open(assetName);
            byte[] buffer = new byte[1024];
            int read = in.read(buffer);
            while(read != -1){
                result.write(buffer, 0, read); // write
                read = in.read(buffer);
            }
            in.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // toString decodes the collected bytes with the platform default charset.
        return result.toString();
    }

    /**
     * Same loop as readAssetIntoString, but it reads a raw resource by id.
     */
    public static String readRawResourceIntoString(Context context,int rawResource) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        try
        {
            //open the raw resource
            InputStream in = context.getResources().openRawResource(rawResource);
            byte[] buffer = new byte[1024];
            int read = in.read(buffer);
            while(read != -1){
                result.write(buffer, 0, read); // write
                read = in.read(buffer);
            }
            in.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }




    //endregion

    public static ActivityFlowAndModels getFlowModels() {
        // Returns the instance registered in initializeSingletons, or makes a new one if none
        // exists yet.
        return SingletonFactory.getSingletonOrMakeNew(ActivityFlowAndModels.class);
    }

    /**
     * Null before onCreate and after quitApplication.
     */
    public static KWApp getInstance() {
        return _instance;
    }

    //region alerts and dialogs

    public static void showSelectionDialog(Context context, String title, final CharSequence[] items, final Func1<CharSequence,Void> selected) {
        // The title is a custom view with its own close button, and the choices are a ListView in
        // the body. No builder buttons are used.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_selection_dialog, null,false);
        View customTitleView = inflater.inflate(R.layout.custom_selection_dialog_title,null);
        TextView dialog_text = (TextView)customTitleView.findViewById(R.id.title);
        dialog_text.setText(title);

        ImageButton close_dialog = (ImageButton) customTitleView.findViewById(R.id.dialog_close);
        ListView list = (ListView)layout.findViewById(R.id.custom_selection_dialog_listview);
        list.setAdapter(new ArrayAdapter<CharSequence>(context,R.layout.list_simple,items));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCustomTitle(customTitleView);

        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();

        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int item, long arg3) {
                // The dialog is dismissed before the callback runs. The position indexes items
                // directly because the adapter was built on that same array.
                alertDialog.dismiss();
                selected.fun(items[item]);
            }
        });
        alertDialog.show();

    }

    public static void showConfirmationDialog(Context context,int dialogTitleStringID,int confirmQuestionStringID,final Runnable runnable) {
        // With a null context nothing is shown and runnable never runs. Choosing no just closes
        // the dialog.
        if (context != null)
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(dialogTitleStringID)
                .setMessage(confirmQuestionStringID)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (runnable!=null) runnable.run();
                    }
                })
                .setNegativeButton(R.string.no,null)
                .show();
    }

    public static void showProgressDialog(Context context, int stringRes)
    {
        if (context != null) {
            // Not cancelable, so it stays until hideProgressDialog dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(stringRes));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public static void hideProgressDialog()
    {
        // Does nothing if no progress dialog has been shown yet.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }



    public static void showConfirmationDialog(Context context,int dialogTitleStringID,int confirmQuestionStringID,final Runnable runnableYes, final Runnable runnableNo) {
        // Like the three-argument form, but this one also runs runnableNo when no is chosen.
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(dialogTitleStringID)
                .setMessage(confirmQuestionStringID)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (runnableYes!=null) runnableYes.run();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (runnableNo!=null) runnableNo.run();
                    }
                })
                .show();
    }


    /**
     * Takes literal title and message strings instead of resource ids and shows no icon. With a
     * null context nothing is shown.
     */
    public static void showCustomConfirmationDialog(Context context,String title,String Msg,final Runnable runnableYes, final Runnable runnableNo) {
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(Msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (runnableYes != null) runnableYes.run();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (runnableNo != null) runnableNo.run();
                        }
                    })
                    .show();
        }
    }

    public static void showToast(Context context,CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showInfoAlert(Context context,String message) {
        // Delegates with no callback, so yes only closes the alert.
        showInfoAlert(context, message, null);
    }


    public static void showInfoAlert(Context context,String message,final Runnable runnable) {
        // A single yes button, and the title is always the app name.
        new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (runnable != null) runnable.run();
                        }
                    })
                .show();
    }
    //endregion alerts and dialogs

    //region "utility" functions

    public static String computeIMEI() {
        // getDeviceId may return null, which becomes "not available". The final id is logged
        // either way.
        TelephonyManager telephonyManager = (TelephonyManager) KWApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = telephonyManager.getDeviceId();
        if (deviceID == null) {
            deviceID = "not available";
        } else if (deviceID.equals(DEVICE_ID_FROM_SIMULATOR)) {
            deviceID = DEVICE_ID_FOR_SIMULATOR;
        }
        Log.d("IMEI","got deviceID='"+deviceID+"'");
        return deviceID;
    }




    public static void quitApplication() {
        // Only clears the static pointers. After this, getInstance returns null.
        currentActivity = null;
        _instance = null;
    }



    public static void runInBackground(final Runnable runnable) {
        if (runnable!=null) {
            // Runs runnable on an AsyncTask worker thread. A null runnable is ignored, and nothing
            // is reported back when the work ends.
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Log.e("KWApp", "ASYNC: Doing in Background!");
                    runnable.run();
                    return null;
                }
            };
            asyncTask.execute();
        }
    }

    public static void runInBackground(final Runnable execOnStart, final Runnable execOnEnd) {
        // execOnStart runs on the worker thread. execOnEnd runs afterwards in onPostExecute on the
        // main thread, so UI updates belong in execOnEnd.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (execOnStart!=null) execOnStart.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (execOnEnd!=null) execOnEnd.run();
            }
        }.execute();
    }



    public static void debugViewPDFFile(File pdfFile) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
        getInstance().startActivity(intent);
    }


    public static String descriptionOfTestDevice(String imei) {
        String computed = null;
        // Each xqup entry pairs with the xquu entry at the same position, so both arrays must keep
        // the same length and order. The result is null when no xqup string equals imei.
        int[] xqup = new int[] {R.string.xqup1,R.string.xqup2,R.string.xqup3,R.string.xqup4};
        int[] xquu = new int[] {R.string.xquu1,R.string.xquu2,R.string.xquu3,R.string.xquu4};
        for (int i=0;i<xqup.length;i++) {
            if (getInstance().getString(xqup[i]).equals(imei)) {
                computed = getInstance().getString(xquu[i]);
                break;
            }
        }
        return computed;
    }


    public static void emailMultipleFiles(Context context,String emailTo,String subject,String emailText,List<String> fileNames,File fromDir) {
        // Each name is resolved against fromDir and attached as a file Uri in EXTRA_STREAM. The
        // chooser lets the user pick the sending app.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailTo});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String file: fileNames) {
            File fileIn = new File(fromDir, file);
            Uri u = Uri.fromFile(fileIn);
            uris.add(u);
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        context.startActivity(Intent.createChooser(emailIntent,context.getString(R.string.button_send_email)));
    }

    public static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File makeExternalDir(Context context) {
        // The path is external storage, then the app_package_name resource, then tmp. mkdirs also
        // creates missing parents, and the directory is returned whether or not creation
        // succeeded.
        File extDir = new File(Environment.getExternalStorageDirectory(),context.getString(R.string.app_package_name)+"/tmp");
        if (! extDir.exists()) {
            extDir.mkdirs();
        }

        return extDir;
    }

    //endregion

}
