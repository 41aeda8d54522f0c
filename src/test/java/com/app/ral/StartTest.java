/*
 * Launches the app the way its launcher would against the test cloud, follows Welcome to the
 * activity it starts, and for each prints the visible texts and writes a PNG screenshot. start()
 * hands each intent to show(), which builds the activity, lets the main looper run, walks the view
 * tree with collect() and draws the decor view into a bitmap. Native graphics mode is what makes
 * that draw produce real pixels.
 */
package com.app.ral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start runner (`mvn test -Dtest=StartTest`): the stand-in cloud running, the app launched from its launcher
 * intent as a 1280x800 tablet starts it; prints what each screen shows and saves screenshots in target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartTest {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in cloud at " + TestEnv.cloud().baseUrl());
        Context app = RuntimeEnvironment.getApplication();
        // The edge hub is pointed at the cloud before the first activity starts.
        TestEnv.edge(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = show(launch, "welcome");
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local, so the next started activity is kept in a one-element
        // array; the wait fails after 15 seconds.
        TestEnv.waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null, 15000);
        show(next[0], "first-screen");
    }

    private static Activity show(Intent intent, String name) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // A zero timeout still idles the main looper once before checking, letting posted startup
        // and layout work run.
        TestEnv.waitFor(() -> true, 0);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println(type.getSimpleName() + " shows: " + texts);
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // Sized to the laid-out decor view; ARGB_8888 keeps full colour with alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        return activity;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE, whether INVISIBLE or GONE, is skipped together with its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // An empty EditText is listed by its hint in brackets, such as [hint]; a filled EditText
        // falls through to the TextView branch, since EditText extends TextView.
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited depth first in index order, so texts come out in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
