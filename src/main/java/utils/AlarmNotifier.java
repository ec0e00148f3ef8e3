/*
 * Schedules a single wake-up broadcast to AlarmReceiver and keeps its settings in a small JSON
 * key-value file, notification.json, in the app's files directory. Setters store a default title,
 * a default body and a term in days. registerAlarm reads the term, computeAlarmTime turns it into
 * an absolute time, and scheduleAlarm replaces any pending alarm and records when it was set and
 * when it fires. cancelAlarm undoes that, clearing the two stored times and every shown
 * notification. Each read reloads and parses the whole file and each write rewrites it, so no
 * values are held in memory.
 */
package utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.world.AlarmReceiver;

public class AlarmNotifier {
    /**
     * Sentinel for an unset term: getTermDay returns it when TERM_DAY is absent, and
     * computeAlarmTime returns 0 for it, so registerAlarm schedules nothing.
     */
    private static final int NO_SCHEDULE = -999;
    private static final String DEFAULT_BODY = "DEFAULT_BODY";
    private static final String DEFAULT_TITLE = "DEFAULT_TITLE";
    /**
     * ALARM_MS holds the trigger time and CURRENT_MS the moment the alarm was set, both in epoch
     * milliseconds.
     */
    private static final String ALARM_MS = "ALARM_MS";
    private static final String CURRENT_MS = "CURRENT_MS";
    private static final String TERM_DAY = "TERM_DAY";
    /**
     * Boolean extra on the broadcast intent; cancelAlarm and scheduleAlarm build the same intent
     * with request code 100, so the cancel targets the pending intent that scheduleAlarm
     * registered.
     */
    private static final String WAKE_FROM_ADDON_ALARM = "WAKE_FROM_ADDON_ALARM";

    private static AlarmNotifier instance;

    /**
     * Lazily creates the shared instance under the class lock, so concurrent first calls get the
     * same object; the instance has no fields, so all data lives in the file.
     */
    public static AlarmNotifier getInstance() {
        synchronized (AlarmNotifier.class) {
            if (instance == null) {
                instance = new AlarmNotifier();
            }
            return instance;
        }
    }

    /**
     * A missing key yields the default, run through the same conversion. Gson parses numbers in an
     * untyped Map as Double, so a long written by scheduleAlarm comes back as a Double and needs
     * ValueConverter to become a long again.
     */
    private <T> T readValue(Context context, String key, Object defaultValue, Class<T> type) {
        Map source = loadStore(context);
        if (!source.containsKey(key)) {
            return ValueConverter.convert(defaultValue, type);
        }
        return ValueConverter.convert(source.get(key), type);
    }

    /**
     * Returns a new mutable map on each call. It is empty when the file is missing or unreadable,
     * when its JSON parses to null, or when parsing throws; the exception is printed and
     * swallowed.
     */
    private Map loadStore(Context ctx) {
        File storageDirectory = ctx.getFilesDir();
        if (!storageDirectory.exists()) {
            storageDirectory.mkdirs();
        }
        Map out = new HashMap();
        File file = new File(storageDirectory, "notification.json");
        if (!file.exists()) {
            return out;
        }
        String fileContent = readFile(file);
        if (fileContent == null) {
            return out;
        }
        try {
            Map parsed = new Gson().fromJson(fileContent, Map.class);
            if (parsed != null) {
                out.putAll(parsed);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Read-modify-write of the whole file: it loads every stored key, applies the one change and
     * writes them all back, so other keys survive. A null value deletes the key, which is how
     * cancelAlarm clears the stored times.
     */
    private void writeValue(Context context, String key, Object value) {
        File storageDirectory = context.getFilesDir();
        if (!storageDirectory.exists()) {
            storageDirectory.mkdirs();
        }
        Map out = new HashMap();
        Map loaded = loadStore(context);
        out.putAll(loaded);

        if (value == null) {
            out.remove(key);
        } else {
            out.put(key, value);
        }

        writeFile(new File(storageDirectory, "notification.json"), new Gson().toJson(out));
    }

    /**
     * Joins lines without their line breaks, which is harmless for the compact single-line JSON
     * that Gson writes. Returns null on any read error, and loadStore treats that as an empty
     * store.
     */
    private static String readFile(File file) {
        try {
            FileInputStream inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            inputStream.close();
            return builder.toString();
        } catch (FileNotFoundException ex) {
            DebugLog.debug(DebugLog.getCallerTag(), "File not found: " + ex.toString());
        } catch (IOException ex) {
            DebugLog.debug(DebugLog.getCallerTag(), "Can not read file: " + ex.toString());
        }
        return null;
    }

    /**
     * Overwrites the file completely; errors are only passed to DebugLog, so callers cannot tell
     * that a write failed.
     */
    private static void writeFile(File file, String content) {
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(content);
            out.close();
        } catch (FileNotFoundException ex) {
            DebugLog.debug(DebugLog.getCallerTag(), "File not found: " + ex.toString());
        } catch (IOException ex) {
            DebugLog.debug(DebugLog.getCallerTag(), "Can not write file: " + ex.toString());
        }
    }

    /**
     * Returns the epoch-millisecond time that lies day days plus duration seconds from now, with
     * milliseconds cleared. For example, day 2 and duration 3600 at 10:15:30.250 give 11:15:30.000
     * two days later. Calendar.add rolls over month and year ends.
     */
    public long computeAlarmTime(Context context, int day, int duration) {
        if (day == NO_SCHEDULE) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        DebugLog.debug(DebugLog.getCallerTag(), "DATE :: Now : " + cal.getTime());

        cal.add(Calendar.DATE, day);
        cal.set(Calendar.MILLISECOND, 0);
        DebugLog.debug(DebugLog.getCallerTag(), "DATE :: Next : " + cal.getTime());

        if (duration != 0){
            cal.add(Calendar.SECOND, duration);
            DebugLog.debug(DebugLog.getCallerTag(), "DATE :: TIME : " + cal.getTime());
        }

        return cal.getTime().getTime();
    }

    /**
     * Returns null when no body has been stored, or after setDefaultBody was given null, since
     * that removes the key.
     */
    public String getDefaultBody(Context context) {
        String body = readValue(context, DEFAULT_BODY, null, String.class);
        DebugLog.debug(DebugLog.getCallerTag(), "body " + body);

        if (body == null) return null;
        return body;
    }

    /**
     * Null when unset, for the same reason as getDefaultBody.
     */
    public String getDefaultTitle(Context context) {
        String title = readValue(context, DEFAULT_TITLE, null, String.class);
        DebugLog.debug(DebugLog.getCallerTag(), "title " + title);

        if (title == null) return null;
        return title;
    }


    /**
     * -1 means no alarm is recorded: either none was ever scheduled or cancelAlarm cleared it.
     */
    public long getAlarmMs(Context context) {
        long ms = readValue(context, ALARM_MS, -1, long.class);
        DebugLog.debug(DebugLog.getCallerTag(), "alarm ms " + ms);
        return ms;
    }

    public long getCurrentMs(Context context) {
        long ms = readValue(context, CURRENT_MS, -1, long.class);
        DebugLog.debug(DebugLog.getCallerTag(), "registerd ms " + ms);
        return ms;
    }

    /**
     * Returns NO_SCHEDULE until setTermDay stores a positive term; the file is read once for the
     * log and again for the result.
     */
    public int getTermDay(Context context) {
        DebugLog.debug(DebugLog.getCallerTag(), "check.. " + readValue(context, TERM_DAY, NO_SCHEDULE, int.class));
        return readValue(context, TERM_DAY, NO_SCHEDULE, int.class);
    }

    /**
     * Cancels the pending alarm, removes every notification this app is showing, and deletes
     * CURRENT_MS and ALARM_MS; the title, body and term day are kept. Any exception is printed and
     * swallowed.
     */
    public void cancelAlarm(Context ctx) {
        try {
            Intent intent = new Intent(ctx, AlarmReceiver.class);
            intent.putExtra(WAKE_FROM_ADDON_ALARM, true);
            PendingIntent pendingIntent;
            // FLAG_IMMUTABLE is added only from API 23 up, where the flag exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pendingIntent = PendingIntent.getBroadcast(ctx, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getBroadcast(ctx, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();

            writeValue(ctx, CURRENT_MS, null);

            // ALARM_MS 도 여기서 삭제 해준다.
            writeValue(ctx, ALARM_MS, null);

            DebugLog.debug(DebugLog.getCallerTag(), "Alarm Test.. reset..");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDefaultTitle(Context context, String title) {
        writeValue(context, DEFAULT_TITLE, title);
    }

    public void setDefaultBody(Context context, String body) {
        writeValue(context, DEFAULT_BODY, body);
    }

    /**
     * Terms of zero or less are ignored and leave any stored term in place, so this method cannot
     * reset the term back to NO_SCHEDULE.
     */
    public void setTermDay(Context context, int term) {
        // 0 이하면 저장 생략
        if (term > 0) {
            DebugLog.debug(DebugLog.getCallerTag(), "check.. set " + term);
            writeValue(context, TERM_DAY, term);
        }
    }

    /**
     * Replaces any pending alarm with one at triggerMs, using RTC_WAKEUP so it can wake the
     * device, then records the current time and triggerMs. It does not check that triggerMs lies
     * in the future.
     */
    public void scheduleAlarm(Context ctx, long triggerMs) {
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.putExtra(WAKE_FROM_ADDON_ALARM, true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 100, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first drops any alarm set earlier through the same pending intent before the
        // new one is set.
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerMs, pendingIntent);

        long now = System.currentTimeMillis();

        // 현재 시간과 타겟 시간 저장
        writeValue(ctx, CURRENT_MS, now);

        // 최종 notification 시간 저장.
        writeValue(ctx, ALARM_MS, triggerMs);

        DebugLog.debug(DebugLog.getCallerTag(), "Alarm Test.. set.." + now + " :: " + triggerMs);
    }

    /**
     * Schedules from the stored term: with term 3 and durationSeconds 0, the alarm fires three
     * days from now. Does nothing when no term is stored.
     */
    public void registerAlarm(Context context, int durationSeconds) {
        int termDay = getTermDay(context);
        DebugLog.debug(DebugLog.getCallerTag(), "Local Notification Register requested.." + (termDay != NO_SCHEDULE) + " :: " + termDay);

        if (termDay != NO_SCHEDULE) {
            long triggerMs = computeAlarmTime(context, termDay ,durationSeconds);
            if (triggerMs != 0) {
                scheduleAlarm(context, triggerMs);
            }
        }
    }
}
