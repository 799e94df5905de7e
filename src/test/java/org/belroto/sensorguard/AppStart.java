package org.belroto.sensorguard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on its host: resolves the launcher activity from the manifest, brings it to
 * resumed and prints what the main screen shows. Run by the README's start command; it asserts
 * nothing and its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        StringBuilder screen = new StringBuilder("\n== " + activity.getTitle() + " ==\n");
        screen.append("[").append(((Button) activity.findViewById(R.id.buttonStartStop)).getText()).append("]\n");
        ListView list = (ListView) activity.findViewById(R.id.listViewLog);
        screen.append("events: ").append(list.getCount()).append("\n");
        for (int i = 0; i < list.getCount(); i++) {
            screen.append("- ").append(text(list.getAdapter().getView(i, null, list))).append("\n");
        }
        System.out.println(screen);
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
