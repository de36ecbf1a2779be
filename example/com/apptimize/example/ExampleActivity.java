/*
 * Example activity that starts the library in onCreate and then calls each public entry point
 * once, adding every call and its result to report as one line. The calls run in order on the
 * thread that creates the activity. Setup comes first because, until it sets the runtime, the
 * library's calls return defaults such as a null user id or empty maps.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.AttributeType;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A short example app: starts the library in onCreate, then uses its public calls and notes what each returned.
 */
public class ExampleActivity extends Activity {
    static final String APP_KEY = "example-app-key";

    /**
     * Each entry reads "call -> result"; ExampleRun prints them once the activity is set up.
     */
    final List<String> report = new CopyOnWriteArrayList<>();

    private final ApptimizeVar<String> greeting = ApptimizeVar.createString("greeting", "Hello");
    private final ApptimizeVar<Boolean> newCheckout = ApptimizeVar.createBoolean("newCheckout", false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apptimize.setup(this, APP_KEY, new ApptimizeOptions().setDeviceName("example device"));
        // getUserId gives null when setup returned early under the kill switch, because the
        // runtime is then never set.
        note("setup(" + APP_KEY + ")", "userId " + Apptimize.getUserId());

        // A one-element array lets the anonymous test record which method ran; it stays null if
        // neither runs.
        final String[] ran = new String[1];
        Apptimize.runTest("buttonColor", new ApptimizeTest() {
            @Override
            public void baseline() {
                ran[0] = "baseline";
            }

            // No code here calls variation1 directly, so the annotation keeps the unused-method
            // warning quiet.
            @SuppressWarnings("unused")
            public void variation1() {
                ran[0] = "variation1";
            }
        });
        note("runTest(buttonColor)", ran[0]);
        note("greeting.value()", greeting.value());
        note("newCheckout.value() (feature flag)", newCheckout.value());

        Apptimize.setUserAttribute("plan", "premium");
        note("setUserAttribute(plan, premium)", "user attributes " + Apptimize.getAttributes(AttributeType.USER));
        Apptimize.track("opened", Collections.<String, Object>singletonMap("screen", "main"));
        note("track(opened)", "done");
        Apptimize.track("revenue", 9.99);
        note("track(revenue, 9.99)", "done");
        note("getTestInfo()", Apptimize.getTestInfo());
    }

    void note(String call, Object result) {
        // Built by string concatenation, so a null result prints as null: note("getUserId()",
        // null) adds "getUserId() -> null".
        report.add(call + " -> " + result);
    }
}
