/*
 * Launches whichever activity the package's launcher intent names and waits until the start-up
 * check has stored a panel and a screen width. It then prints every visible text in the window and
 * saves the drawn window as a PNG. Native graphics mode gives the draw real pixels for the image.
 */
package com.ixvitia.android.xlgwifiled;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.app.LedApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the launcher activity under Robolectric beside the controller stand-in.
 * It waits for the start-up card check, prints the texts on the screen and saves
 * target/screen.png. Run with: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    private static void printTexts(View view) {
        // The tree is walked depth first, and isShown skips texts that are hidden themselves or
        // sit under a hidden parent.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is read from the manifest's launcher entry rather than named, so the test
        // follows any change of launcher activity.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // Both values must be set before the capture, or the image would show the screen as it was
        // before the check finished.
        idleUntil(() -> LedApplication.currentPanel != null && LedApplication.screenWidth > 0);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + main.getSimpleName() + ":");
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
