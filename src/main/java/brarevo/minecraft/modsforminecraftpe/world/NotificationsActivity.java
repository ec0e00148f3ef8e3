/*
 * Lets the user switch the reminder on or off and shows its state. The days field starts with the
 * stored term. Turning on stores the typed term, registers the alarm and, on newer Android, asks
 * for the notification permission. Both buttons then redraw the status line from the stored alarm
 * time.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import utils.AlarmNotifier;

/**
 * The reminder of AlarmNotifier: whether one is scheduled and for when, on for a number of days,
 * and off.
 */
public class NotificationsActivity extends AppCompatActivity {
    private TextView statusView;
    private EditText daysView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        statusView = findViewById(R.id.txt_alarm_status);
        daysView = findViewById(R.id.edit_alarm_days);
        int termDay = AlarmNotifier.getInstance().getTermDay(this);
        // A stored term of 0 or less leaves the field empty.
        if (termDay > 0) daysView.setText(String.valueOf(termDay));

        findViewById(R.id.btn_alarm_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or non-numeric text such as "abc" leaves 0 here, which falls under the
                // setTermDay rule below.
                int days = 0;
                try {
                    days = Integer.parseInt(daysView.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // setTermDay ignores 0 and less, so the last stored term stays in effect.
                AlarmNotifier.getInstance().setTermDay(NotificationsActivity.this, days);
                // The alarm is registered before the permission prompt, so it is scheduled even if
                // the user declines; the prompt's answer is not awaited.
                AlarmNotifier.getInstance().registerAlarm(NotificationsActivity.this, 0);
                // From Android 13 the reminder shows only once the user allows notifications.
                if (Build.VERSION.SDK_INT >= 33 && ActivityCompat.checkSelfPermission(NotificationsActivity.this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(NotificationsActivity.this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
                }
                // Redraws at once from the stored alarm time, without waiting on the permission
                // dialog.
                showState();
            }
        });
        findViewById(R.id.btn_alarm_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmNotifier.getInstance().cancelAlarm(NotificationsActivity.this);
                showState();
            }
        });
        showState();
    }

    private void showState() {
        // getAlarmMs keeps the last time after the alarm fired, so only a time ahead counts.
        long alarmMs = AlarmNotifier.getInstance().getAlarmMs(this);
        if (alarmMs > System.currentTimeMillis()) {
            // The time is formatted in the device's time zone as month, day, and hours and minutes
            // in 24-hour form.
            statusView.setText(getString(R.string.notifications_scheduled, DateFormat.format("MMM dd, HH:mm", alarmMs)));
        } else {
            statusView.setText(R.string.notifications_off);
        }
    }
}
