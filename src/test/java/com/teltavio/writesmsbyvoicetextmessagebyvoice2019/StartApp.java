package com.teltavio.writesmsbyvoicetextmessagebyvoice2019;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would and saves its screen to target/screen.png, then, with a
 * number typed and one recipient added, to target/screen-recipients.png. Run it with
 * mvn test -Dtest=StartApp; it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        RBNCLNS_SMSMain activity = Robolectric.buildActivity(RBNCLNS_SMSMain.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        save(screen, "target/screen.png");

        activity.edtContact.setText("5550100");
        RBNCLNS_SMSMain.contacts.add("5550101");
        activity.contactsAdapter.notifyDataSetChanged();
        shadowOf(activity.getMainLooper()).idle();
        save(screen, "target/screen-recipients.png");
    }

    private static void save(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
