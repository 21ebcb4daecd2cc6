package com.quasavo.sentriapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the stand-ins of stubs/ running, the launcher MainActivity started in its
 * host as a user starts it, and a picture of each screen it shows saved under target/screens/.
 * Without a stored user it hands over to the login screen; there the account of -Dstart.email /
 * -Dstart.password (the stand-in's demo account unless given) is typed in and sent, and the main
 * screen's pages follow. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandIns.start();
        Activity main = StandIns.launch(MainActivity.class, null);
        Activity login = StandIns.follow(main);
        StandIns.picture(login, "1-login");

        ((EditText) login.findViewById(R.id.user_name)).setText(System.getProperty("start.email", StandIns.EMAIL));
        ((EditText) login.findViewById(R.id.user_pws)).setText(System.getProperty("start.password", StandIns.PASSWORD));
        login.findViewById(R.id.login_btn).performClick();
        StandIns.await(() -> shadowOf(login).peekNextStartedActivity() != null || login.isFinishing());
        main = StandIns.follow(login);
        StandIns.settle(5000);
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_layout);
        String[] pages = {"2-monitor", "3-alerts", "4-devices"};
        for (int page = 0; page < pages.length; page++) {
            tabs.getChildAt(page).performClick();
            StandIns.settle(3000);
            // the pager scrolls to its page by the clock, as drawing goes on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StandIns.picture(main, pages[page]);
            StandIns.picture(main, pages[page]);
        }
        main.findViewById(R.id.setting_icon).performClick();
        Activity settings = StandIns.follow(main);
        StandIns.settle(2000);
        StandIns.picture(settings, "5-settings");
        // each reading of the Monitor page opens its trend chart
        tabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int[] readings = {R.id.temperature_area, R.id.humidity_area, R.id.co2_area};
        String[] trends = {"6-trend-temperature", "7-trend-humidity", "8-trend-air"};
        for (int i = 0; i < readings.length; i++) {
            main.findViewById(readings[i]).performClick();
            Activity trend = StandIns.follow(main);
            StandIns.settle(3000);
            StandIns.picture(trend, trends[i]);
            trend.finish();
        }
    }

}
