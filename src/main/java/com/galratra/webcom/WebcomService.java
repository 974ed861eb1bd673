/*
 * Runs as a started background service that polls a server on a widening schedule, asking about
 * each registered user in the local user database, and posts a notification when alerts come back
 * or errors pile up. Each onStartCommand call counts one tick. When the tick count reaches the
 * current entry of list, checkAlert runs on a pool thread, sends one request per user and
 * afterwards moves list_counter and counter to speed up, slow down or hold the schedule. The
 * fields y, network_error, num and the schedule counters are shared between onStartCommand and
 * that background pass. onCreate sets the channel IDs that the notification code later uses.
 */
package com.galratra.webcom;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class WebcomService extends Service {

    /**
     * Opened by the inner task in checkAlert and closed at the end of that pass, together with
     * cursor, which holds the rows returned by getAllUsers(null).
     */
    DatabaseUtenti db;
    Cursor cursor;
    /**
     * Read from the "y" extra of each start intent and appended to every user's keypass before
     * hashing; while it stays empty, checkAlert sends no requests at all.
     */
    public String y = "";
    /**
     * Error count read from storage and incremented during a checkAlert pass; it is only set when
     * that pass saw a failed request, which is the only case where the num > 10 test reads it.
     */
    public int num;
    /**
     * Set by checkAlert when a pass has failed requests, no alerts and a stored error count of 10
     * or less; any "1" or "0" reply clears it. While true, onStartCommand checks on every start.
     */
    public boolean network_error = false;

    Context webcom_context = null;
    Handler mHandler;

    /**
     * list_counter indexes list, the number of starts to wait between checks, and counter counts
     * starts since the last check. A run of empty passes spaces checks 1, 1, 2, 3, 5, 8, then 13
     * starts apart, and the spacing then stays at 13.
     */
    public int list_counter = 0;
    public int counter = 1;
    public int[] list = {1, 1, 2, 3, 5, 8, 13};

    /**
     * Copies of list_counter and counter saved when a network error first forces a check on every
     * start; -1 in both means nothing is saved. The copy is restored once network_error turns
     * false.
     */
    public int list_counter_cpy = -1;
    public int counter_cpy = -1;

    String CHANNEL_ID = "webcom_channel_id_0"; // The id of the channel.
    String CHANNEL_ID_SILENCE = "webcom_channel_id_1"; // The id of the channel.

    CharSequence name = "webcom_channel"; // The user-visible name of the channel.
    String description = "webcom channel"; // The user-visible description of the channel.
    NotificationChannel mChannel = null;
    NotificationChannel mChannel_silence = null;

    /**
     * Default notification sound, attached only to the high-importance channel in onCreate.
     */
    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    AudioAttributes audioAttributes;

    /**
     * Walks the running process list and returns true when a process carries this app's package
     * name. The notification code uses this to choose between opening a screen directly and going
     * through a PIN screen.
     */
    public boolean isMyApplicationRunning() {

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (int i = 0; i < processes.size(); i++) {
            if (processes.get(i).processName.equals("com.galratra.webcom")) {
                // Application is running
                return true;
            }
        }
        // Application not running
        return false;
    }

    /**
     * Returning null means the service cannot be bound and works only through start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On Android O and later, registers two channels. CHANNEL_ID has high importance, the default
     * sound, lights and vibration, and serves audible notifications. CHANNEL_ID_SILENCE has low
     * importance and no sound, and serves notifications whose beep is suppressed.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManager mNotificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The importance of the channel.
        int importance = 0;

        // Configure the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            importance = NotificationManager.IMPORTANCE_HIGH;

            mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // Vibration pattern in milliseconds, alternating wait and vibrate durations and
            // starting with a wait.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(true);

            // Only this channel is given a sound, with attributes that mark it as a notification
            // sound.
            mChannel.setSound(uri, audioAttributes);

            mNotificationManager.createNotificationChannel(mChannel);


            importance = NotificationManager.IMPORTANCE_LOW;

            // Same settings as the loud channel except for the importance and the sound; both
            // channels share one user-visible name and description.
            mChannel_silence = new NotificationChannel(CHANNEL_ID_SILENCE, name, importance);
            mChannel_silence.setDescription(description);
            mChannel_silence.enableLights(true);
            mChannel_silence.setLightColor(Color.RED);
            mChannel_silence.enableVibration(true);
            mChannel_silence.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel_silence.setShowBadge(true);

            mNotificationManager.createNotificationChannel(mChannel_silence);

    } else {

            // Channels do not exist before Android O, and NotificationCompat.Builder ignores the
            // channel ID there, so null is passed through.
            CHANNEL_ID = null;
            CHANNEL_ID_SILENCE = null;
        }
    }

    /**
     * Advances the check schedule by one tick per start. For example, with list_counter 3 and
     * counter 3, list[3] is 3, so checkAlert runs and counter returns to 1; with counter 2
     * instead, counter just becomes 3.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // fetching value from intent
        try {

            // Missing extras end up in the catch, and a missing "y" key keeps the previous y,
            // which starts as an empty string.
            y = intent.getExtras().getString("y", y);
        } catch (Exception e) {

            System.out.println("LOG: Exception - y absent");
        }

        // Once the error has cleared, the schedule saved when the error began is put back, and -1
        // marks the saved copy as empty.
        if (network_error == false && list_counter_cpy != -1 && counter_cpy != -1) {

            list_counter = list_counter_cpy;
            counter = counter_cpy;

            list_counter_cpy = -1;
            counter_cpy = -1;
        }

        // checkAlert only launches its background pass. The counter reset here happens at once,
        // and the pass later rewrites list_counter and counter from its results.
        if (counter == list[list_counter] && network_error == false) {

            checkAlert();
            counter = 1;

        } else if (network_error == true) {

            // Saving only when nothing is saved keeps the schedule from before the first error,
            // not the reset values written by later error starts.
            if (list_counter_cpy == -1 && counter_cpy == -1) {

                list_counter_cpy = list_counter;
                counter_cpy = counter;
            }

            // The live schedule is reset while the error lasts; the checkAlert call below runs on
            // every such start regardless of counter.
            list_counter = 0;
            counter = 1;

            checkAlert();

        } else {

            counter++;
        }

        System.out.println("COUNTER: counter=" + counter);
        System.out.println("COUNTER: list_counter=" + list_counter);
        System.out.println("COUNTER: list=" + list[list_counter]);
        System.out.println("COUNTER: network_error=" + network_error);

        // START_STICKY asks the system to restart the service after it is killed; such a restart
        // can deliver a null intent, which ends in the catch above.
        return START_STICKY;
    }

    /**
     * Queries every stored user, makes a blocking check_alert request for each registered one,
     * then picks at most one notification and updates the schedule. It runs on a pool thread of
     * its own, which waits on each AsyncTask with get(), so the caller's thread never waits.
     */
    public void checkAlert() {
        // Started on THREAD_POOL_EXECUTOR rather than the serial default, so the inner tasks it
        // waits on with get() can run on other threads while this one blocks.
        new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {

        System.out.println("COUNTER: checkAlert()");

        AsyncTask<Void,Void,Cursor> mTask = new AsyncTask<Void,Void,Cursor>() {

            @Override
            protected Cursor doInBackground(Void... voids) {

                // open db users
                db = new DatabaseUtenti(getApplicationContext());
                db.open();

                Cursor cursor = db.getAllUsers(null);

                return cursor;
            }


        };

        try {

            // Blocks this pool thread until the inner task hands back the cursor of all users.
            cursor = mTask.execute().get();

        } catch (InterruptedException e) {

            e.printStackTrace();

        } catch (ExecutionException e) {

            e.printStackTrace();
        }

        // Every branch of the loop calls moveToNext exactly once, so count iterations visit each
        // row once; an empty table skips the loop.
        cursor.moveToFirst();

        int cn_server_counter = 0;
        int num_counter = 0;
        int count = cursor.getCount();

for (int k = 0; k < count; k++) {

        // Column positions are looked up by name on each row and values are read as strings, so
        // registered is compared as text.
        int idIndex = cursor.getColumnIndex("_id");
        int nomeIndex = cursor.getColumnIndex("nome");
        int codiceIndex = cursor.getColumnIndex("codice");
        int serverIndex = cursor.getColumnIndex("server");
        int urlIndex = cursor.getColumnIndex("url");
        int databaseIndex = cursor.getColumnIndex("database");
        int keycodeIndex = cursor.getColumnIndex("keycode");
        int keypassIndex = cursor.getColumnIndex("keypass");
        int registeredIndex = cursor.getColumnIndex("registered");
        int activeIndex = cursor.getColumnIndex("active");

        String paziente_id = cursor.getString(idIndex);
        String paziente_nome = cursor.getString(nomeIndex);
        String paziente_codice = cursor.getString(codiceIndex);
        String paziente_server = cursor.getString(serverIndex);
        String paziente_url = cursor.getString(urlIndex);
        String paziente_database = cursor.getString(databaseIndex);
        String paziente_keycode = cursor.getString(keycodeIndex);
        String paziente_keypass = cursor.getString(keypassIndex);
        String paziente_registered = cursor.getString(registeredIndex);
        String paziente_active = cursor.getString(activeIndex);

        // start call

        String data_keypass = paziente_keypass + y;

        // The hash input is the stored keypass followed by y. For example, keypass "abc" and y
        // "42" give the md5 of "abc42", so the value sent changes whenever y changes.
        String md5 = Utils.md5(data_keypass);

        String deviceNumber = Utils.getDeviceNumber(getApplicationContext());

        // Only rows whose registered column is "1" are checked. Other rows, and every row while y
        // is empty, just move the cursor on.
        if (paziente_registered.equals("1")) {

            if(y.equals("")) {

                cursor.moveToNext();

            } else {

                String request = "check_alert";

                // Arguments go to CustomThread in this order: request name, url, code, database,
                // hash, keycode and device number. Waiting with get() below makes the requests one
                // at a time, each finishing before the next row is read.
                AsyncTask<String, Void, String> sR = new CustomThread(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request, paziente_url, paziente_codice, paziente_database, md5, paziente_keycode, deviceNumber);

                try {

                    String result = sR.get();

                    // A reply of "1" means an alert for this user and "0" means none; both reset
                    // the stored error count to "0". Any other reply counts as a failed request.
                    if (result.equals("1")) {

                        cn_server_counter++;
                        network_error = false;
                        Utils.setNotification(paziente_id, getApplicationContext());
                        Utils.setNotificationErrorCount("0", getApplicationContext());

                    } else if (result.equals("0")) {

                        network_error = false;
                        Utils.resetNotification(paziente_id, getApplicationContext());
                        Utils.setNotificationErrorCount("0", getApplicationContext());

                    } else {

                        num_counter++;
                        // The stored count is read, raised by one and written back, so it grows by
                        // one per failed user per pass until a "1" or "0" reply resets it. For
                        // example, a stored "10" becomes 11, which meets the num > 10 test below.
                        num = Integer.parseInt(Utils.getNotificationErrorCount(getApplicationContext()));
                        num++;
                        Utils.setNotificationErrorCount(Integer.toString(num), getApplicationContext());
                        Utils.setNotificationError(paziente_id, getApplicationContext());
                    }

                } catch (InterruptedException e) {

                    e.printStackTrace();

                } catch (ExecutionException e) {

                    e.printStackTrace();
                }

                cursor.moveToNext();
            }
        } else {

            cursor.moveToNext();
        }
}

        // Closing only after the loop keeps the cursor and database open for every request; both
        // are opened again on the next pass.
        cursor.close();
        db.close();

        System.out.println("LOG GET TIME: " + Utils.getTime());
        System.out.println("LOG GET BEEP TIME: " + Utils.getBeepTime(getApplicationContext()));

        // UI

        if (cn_server_counter == 1 && Utils.countUsers(getApplicationContext()) == 1) {

            // One alert with exactly one stored user: the schedule returns to its fastest pace,
            // and the notification leads to MainActivity or InsertPin.
            list_counter = 0;
            counter = 1;

            boolean app_running = isMyApplicationRunning();

            Intent i = null;

            // The screen opens directly only when the app process is running and checkUnlocked
            // returns "1"; otherwise the app is marked locked and the PIN screen comes first.
            if (app_running == true && Utils.checkUnlocked(getApplicationContext()).equals("1")) {

                i = new Intent(getApplicationContext(), MainActivity.class);

            }else{

                Utils.setLocked(getApplicationContext());
                i = new Intent(getApplicationContext(), InsertPin.class);
            }

            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);

            long[] pattern = {0L, 200L, 500L};

            Notification notification;

            // Sound and vibration are used only when the sound setting is "1" and more than 50000
            // getTime units have passed since the last beep. For example, getTime 200000 with beep
            // time 160000 gives 40000, so the silent channel is used. Only the audible path stores
            // a new beep time.
            if(Utils.getNotificationSound(getApplicationContext()).equals("1") && (Utils.getTime() - Utils.getBeepTime(getApplicationContext())) > 50000) {

                System.out.println("LOG CHANNEL ID: "+CHANNEL_ID);

                notification = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
                        .setTicker("WebCom")
                        .setContentTitle(getResources().getString(R.string.title_notification))
                        .setContentText(getResources().getString(R.string.notification))
                        .setSmallIcon(R.drawable.ic_notifications)
                        .setContentIntent(pi)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setVibrate(pattern)
                        .setLights(Color.GREEN, 300, 100)
                        .build();

                Utils.setBeepTime(Utils.getTime(), getApplicationContext());

            }else {

                System.out.println("LOG ELSE CHANNEL ID: "+CHANNEL_ID_SILENCE);

                notification = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID_SILENCE)
                        .setTicker("WebCom")
                        .setContentTitle(getResources().getString(R.string.title_notification))
                        .setContentText(getResources().getString(R.string.notification))
                        .setSmallIcon(R.drawable.ic_notifications)
                        .setContentIntent(pi)
                        .setLights(Color.GREEN, 300, 100)
                        .build();
            }

            // The assignment replaces any flags the builder set and leaves only auto-cancel, so a
            // tap dismisses the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Every notification from this service uses id 0, so a new one replaces the previous
            // one instead of stacking.
            notificationManager.notify(0, notification);

        } else if (cn_server_counter > 0) {

            // Several alerts, or one alert while more than one user is stored: the schedule resets
            // as above, but the notification opens ElencoUtenti, or InsertPinM when locked.
            list_counter = 0;
            counter = 1;

            boolean app_running = isMyApplicationRunning();

            Intent i = null;

            if (app_running == true && Utils.checkUnlocked(getApplicationContext()).equals("1")) {

                i = new Intent(getApplicationContext(), ElencoUtenti.class);

            } else {

                Utils.setLocked(getApplicationContext());
                i = new Intent(getApplicationContext(), InsertPinM.class);
            }

            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);

            long[] pattern = {0L, 200L, 500L};

            Notification notification;

            if(Utils.getNotificationSound(getApplicationContext()).equals("1") && (Utils.getTime() - Utils.getBeepTime(getApplicationContext())) > 50000) {

                System.out.println("LOG 2 CHANNEL ID: "+CHANNEL_ID);

                notification = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
                        .setTicker("WebCom")
                        .setContentTitle(getResources().getString(R.string.title_notification))
                        .setContentText(getResources().getString(R.string.notification))
                        .setSmallIcon(R.drawable.ic_notifications)
                        .setContentIntent(pi)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setVibrate(pattern)
                        .setLights(Color.GREEN, 300, 100)
                        .build();

                Utils.setBeepTime(Utils.getTime(), getApplicationContext());

            }else {

                System.out.println("LOG 2 ELSE CHANNEL ID: "+CHANNEL_ID_SILENCE);

                notification = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID_SILENCE)
                        .setTicker("WebCom")
                        .setContentTitle(getResources().getString(R.string.title_notification))
                        .setContentText(getResources().getString(R.string.notification))
                        .setSmallIcon(R.drawable.ic_notifications)
                        .setContentIntent(pi)
                        .setLights(Color.GREEN, 300, 100)
                        .build();
            }

            notification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.notify(0, notification);

        } else if (num_counter > 0 && num>10) {

            // Failed requests, no alerts and a stored error count above 10: a failure notice is
            // posted only if the connection-error setting is "1". This branch changes neither the
            // schedule nor network_error.
            boolean app_running = isMyApplicationRunning();

            Intent i = null;

            if (app_running == true && Utils.checkUnlocked(getApplicationContext()).equals("1")) {

                i = new Intent(getApplicationContext(), ElencoUtenti.class);

            }else {

                Utils.setLocked(getApplicationContext());
                i = new Intent(getApplicationContext(), InsertPinM.class);
            }

            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);

            long[] pattern = {0L, 200L, 500L};

            Notification notification;

            System.out.println("NOTIFICATION_CONNECTION_ERROR: "+Utils.getNotificationConnectionError(getApplicationContext()));

            if(Utils.getNotificationConnectionError(getApplicationContext()).equals("1")) {

                if(Utils.getNotificationSound(getApplicationContext()).equals("1") && (Utils.getTime() - Utils.getBeepTime(getApplicationContext())) > 50000) {

                    notification = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
                            .setTicker("WebCom")
                            .setContentTitle(getResources().getString(R.string.title_notification_failed))
                            .setContentText(getResources().getString(R.string.notification_failed))
                            .setSmallIcon(R.drawable.ic_notifications)
                            .setContentIntent(pi)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setVibrate(pattern)
                            .setLights(Color.GREEN, 300, 100)
                            .build();

                    Utils.setBeepTime(Utils.getTime(), getApplicationContext());

                }else {

                    // The silent failure variant also leaves out the lights that the alert
                    // notifications set.
                    notification = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID_SILENCE)
                            .setTicker("WebCom")
                            .setContentTitle(getResources().getString(R.string.title_notification_failed))
                            .setContentText(getResources().getString(R.string.notification_failed))
                            .setSmallIcon(R.drawable.ic_notifications)
                            .setContentIntent(pi)
                            .build();
                }

                notification.flags = Notification.FLAG_AUTO_CANCEL;

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                notificationManager.notify(0, notification);
            }

        } else if (num_counter > 0) {

            // Failed requests, no alerts and a count of 10 or less: the next start saves the
            // schedule and checks on every start until a "1" or "0" reply clears the flag.
            network_error = true;

        } else if (network_error == false) {

            // A pass with no alerts and no errors slows the schedule by one step. 13 is the last
            // entry of list, so the index stops there and the wait stays at 13 starts.
            if(list[list_counter]==13){

                counter = 1;
            }else {

                list_counter++;

                counter = 1;
            }
        }

        System.out.println("LOG NOME: " + Utils.getNome(getApplicationContext()));
        System.out.println("LOG CODICE UTENTE: " + Utils.getPaziente(getApplicationContext()));
        // The pass returns nothing; its results live only in the fields and the stored settings.
        return null;
        }}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
