/*
 * Drives CanvasActivity with synthetic touch strokes and reads back the JPEG that its OK action
 * writes to the app's external documents folder. It then checks the color at a point on the
 * stroke. NATIVE graphics mode makes drawing and JPEG decoding produce real pixels.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Drawing on the canvas and saving it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasActivityTest {

    /**
     * One DOWN at fromX, then a MOVE every 10 px along the row y, then UP at toX, all with one
     * timestamp. For example, 20 to 200 gives MOVEs at 20, 30, … 200, which is 19 of them.
     */
    private static void stroke(View view, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (float x = fromX; x <= toX; x += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static Bitmap save(CanvasActivity activity) {
        // The OK handler is called directly with a null view; the file it writes is the one read
        // below.
        activity.onClickOk(null);
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "os_last_assinatura.jpg");
        assertTrue(file.exists());
        try {
            byte[] jpeg = Files.readAllBytes(file.toPath());
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (IOException e) {
            // IOException becomes an AssertionError, so the helper needs no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theStrokeIsSavedAsTheSignature() {
        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class).setup().get();
        View drawView = activity.findViewById(R.id.draw_view);
        stroke(drawView, 20, 200, 60);
        Bitmap saved = save(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Point (100, 60) lies on the stroke from x 20 to 200 at y 60. A blue stroke is expected
        // there: blue above 200 and red below 80.
        assertTrue(Color.blue(saved.getPixel(100, 60)) > 200 && Color.red(saved.getPixel(100, 60)) < 80);
    }

    @Test
    public void cleaningAfterConfirmationWipesTheStroke() {
        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class).setup().get();
        stroke(activity.findViewById(R.id.draw_view), 20, 200, 60);
        activity.findViewById(R.id.button_clean).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cleaning asks for confirmation. The positive button confirms it, and idling the main
        // looper lets the posted work run before saving.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int pixel = save(activity).getPixel(100, 60);
        // After cleaning, the point must be near white, with red and green above 240, which the
        // blue stroke would fail.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) > 240);
    }
}
