/*
 * Launches the app as a user would through StartApp and checks the first screen and the default
 * schedule. The two main buttons must show their labels, and a daily alarm clock must be set for
 * 09:00 local time within the next 24 hours. Job 9001 must be pending, and KeepAliveService must
 * be the next started service.
 */
package com.telviza.pitick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import de.blinkt.openvpn.R;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensMainScreenAndArmsDailyAlarm() throws Exception {
        Activity a = StartApp.launch();
        assertEquals("点亮闪电", ((TextView) a.findViewById(R.id.btn_light)).getText().toString());
        assertEquals("已点亮 ✓", ((TextView) a.findViewById(R.id.btn_done)).getText().toString());

        // With nothing stored, the default time applies: 09:00 local, less than a day ahead.
        long at = ((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock().getTriggerTime();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
        long ahead = at - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 24L * 3600_000L);

        assertNotNull(((JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(9001));
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
