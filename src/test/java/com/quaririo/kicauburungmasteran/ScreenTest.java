package com.quaririo.kicauburungmasteran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The jobs of each audio screen, opened from the home screen as a user opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"277752"}});
    }

    private final String id;
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private AudioService audioService;

    public ScreenTest(String id) {
        this.id = id;
    }

    /** Hands the services that were started to them, as the system does, until none is left. */
    private void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                services.put(type, service);
            }
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen from the home screen's list. */
    private ActivityController<? extends Activity> open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        Activity home = HomeActivityTest.launch();
        ListView list = home.findViewById(android.R.id.list);
        String title = home.getString(home.getResources().getIdentifier(
                "Audio" + id + "_activity_title", "string", home.getPackageName()));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        runServices();
        return controller;
    }

    private RecyclerView list(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    @Test
    public void opensWithItsPlaylistListed() throws Exception {
        Activity screen = open().get();
        RecyclerView recycler = list(screen);
        String[] titles = screen.getResources().getStringArray(screen.getResources().getIdentifier(
                "Audio" + id + "_track_titles", "array", screen.getPackageName()));
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
        assertTrue(screen.getTitle().length() > 0);
    }
}
