package com.apptimize.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeService;
import com.apptimize.DebugFlags;
import com.apptimize.EditorStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launches the example app under Robolectric, its editor link pointed at the stand-in editor, and prints each
 * call the app made with what came back, then what reached the editor. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runExample() throws Exception {
        EditorStandIn editor = EditorStandIn.start(5000);
        DebugFlags.editorUrl = editor.url();
        Application host = RuntimeEnvironment.getApplication();
        // the example is a debug build (android:debuggable in its manifest): the editor may pair with it
        host.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // its manifest declares the library's Service in the app's own process
        ServiceInfo service = new ServiceInfo();
        service.name = ApptimizeService.class.getName();
        service.packageName = service.processName = host.getPackageName();
        shadowOf(host.getPackageManager()).addOrUpdateService(service);
        try {
            ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : app.report) {
                System.out.println("[example] " + line);
            }
            System.out.println("[example] editor stand-in at " + editor.url());
            long end = System.currentTimeMillis() + 10000;
            JSONObject message = null;
            while (message == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                message = editor.next(200);
            }
            System.out.println("[example] editor connections: " + editor.connections()
                    + ", first message received: " + message);
        } finally {
            Apptimize.shutdown();
            editor.stop();
        }
    }
}
