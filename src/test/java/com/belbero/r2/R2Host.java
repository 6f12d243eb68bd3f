package com.belbero.r2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for R2: runs the service R2 started and finishes R2Activity's page load. */
class R2Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An activity of the game's, the context that R2.launch needs. */
    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Makes the call with a recording Handler, runs the started R2Service; returns the Handler's calls. */
    static String run(Consumer<Handler> call) {
        List<String> calls = new ArrayList<String>();
        call.accept(new Handler() {
            public void onStart() { calls.add("start"); }
            public void onSuccess(JSONObject json) { calls.add("success " + json); }
            public void onError(String error) { calls.add("error " + error); }
            public void onComplete() { calls.add("complete"); }
        });
        ServiceController<R2Service> c = Robolectric.buildService(R2Service.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
        c.destroy();
        return String.join(" | ", calls);
    }

    /** Starts R2Activity with the intent R2.launch sent and finishes its page load; returns its WebView. */
    static WebView launched() {
        R2Activity a = Robolectric.buildActivity(R2Activity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        WebView v = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(v).getWebViewClient().onPageFinished(v, shadowOf(v).getLastLoadedUrl());
        return v;
    }
}
