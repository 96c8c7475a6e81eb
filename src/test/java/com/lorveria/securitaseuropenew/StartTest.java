/*
 * Checks the app's start-up path: the running Application must be SecuritasEuropeApplication, and
 * the launcher intent must resolve to LoginActivity. The test then starts that activity, saves a
 * PNG of its window, and asserts that the email, password and activate controls are visible. The
 * NATIVE graphics mode on the class is what lets Robolectric draw real pixels into that picture.
 */
package com.lorveria.securitaseuropenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: the app as Android starts it, with a picture of its first screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends PortalTestBase {

    @Test
    public void startsTheApplicationThenTheLauncherActivity() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SecuritasEuropeApplication);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the package manager tests the manifest's MAIN/LAUNCHER entry instead
        // of naming the class. The activity is then started from the resolved name, using the same
        // intent.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);
        Activity screen = start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch);

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The file goes under target/, relative
        // to the working directory the tests run in.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtEmail).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtPassword).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_activate).getVisibility());
    }
}
