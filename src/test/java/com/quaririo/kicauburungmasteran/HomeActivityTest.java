/*
 * Checks the home screen: it finds the single launcher activity declared in the manifest and
 * starts it through the full activity setup. It then verifies that the list shows the twelve
 * home_screen_titles in order and that tapping row 3 starts the Audio277701 screen.
 */
package com.quaririo.kicauburungmasteran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Starts the app the way a phone's launcher does: from the manifest's launcher activity. */
    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Exactly one activity must answer the launcher intent in this package.
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcher =
                Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so the list is filled
        // before the test reads it.
        return Robolectric.buildActivity(launcher, main).setup().get();
    }

    @Test
    public void launcherListsTheTwelveScreensAndOpensTheTappedOne() throws Exception {
        Activity home = launch();
        ListView list = home.findViewById(android.R.id.list);
        String[] titles = home.getResources().getStringArray(R.array.home_screen_titles);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals(12, titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        // Row 3 holds the Audio277701 screen's title, which is why the click below uses position
        // 3.
        assertEquals(home.getString(R.string.Audio277701_activity_title), titles[3]);

        // No view is passed; position 3 and id 3 pick the row.
        list.performItemClick(null, 3, 3);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.quaririo.kicauburungmasteran.Audio277701", started.getComponent().getClassName());
    }
}
