/*
 * Reads the session held in Engine.cur and acts on it from a foreground service. A stop request
 * hands the session's stop to a new thread, or ends the service if no session exists. Any other
 * start first posts the notification and promotes the service to the foreground, then runs the
 * session's begin on a new thread. The notification's Stop button sends the stop action back to
 * this same service.
 */
package lt.telvito.interpreter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Runs while a session is being recorded: shows a system notification so the
 * user can stop from anywhere, keeps the process alive in the background,
 * and then starts the session on its own thread.
 */
public class RecService extends Service {

    static final String ACTION_STOP = "lt.telvito.interpreter.STOP";

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read once, so both the stop check and the begin path act on the same session even if
        // Engine.cur changes meanwhile.
        Sess s = Engine.cur;
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            if (s != null) {
                // The service does not stop itself in this branch; stop runs off the main thread
                // so this call returns at once.
                new Thread(s::stop).start();
            } else {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        startAsForeground(s);
        // Start after the foreground promotion.
        if (s != null) {
            new Thread(s::begin, "gi-begin").start();
        } else {
            // With no session the notification was still posted; stopping the service also removes
            // it.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void startAsForeground(Sess s) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Low importance shows the ongoing notification without sound.
        NotificationChannel ch = new NotificationChannel("rec", "Recording", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(ch);

        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 1 keeps this intent apart from the open intent; its action lands in the
        // stop branch of onStartCommand.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, RecService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The text is taken once, when the service is promoted.
        String text = s == null ? "Starting…" : s.notifText();
        Notification.Builder b = new Notification.Builder(this, "rec")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Glass Interpreter")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Stop", stop).build());
        Notification n = b.build();

        if (Build.VERSION.SDK_INT >= 29) {
            // API 29+: a microphone foreground service needs the typed variant.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(1, n);
        }
    }
}
