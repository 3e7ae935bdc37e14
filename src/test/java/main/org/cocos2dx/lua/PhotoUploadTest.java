/*
 * Tests the head-photo flow from Lua's pickImage call through the chooser dialog and
 * HeadPhotoEditActivity to the upload. pick drives the dialog and builds the photo screen from the
 * intent the game started for a result. asked polls an activity for its next result request.
 * galleryGives feeds a gallery answer and passes the screen's result back to the game. The tests
 * then check the multipart body that reached the served url, and what Lua got under its id: the
 * served body on success, "2" while an upload is already running, and "-1" on each failure.
 */
package main.org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.time.Duration;

import main.org.cocos2dx.functions.PickUploadImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Head photo upload: the ChoosePic dialog, the photo screens' results, the upload to a local server. */
public class PhotoUploadTest extends GameTestBase {

    /** pickImage, then the dialog item tapped; gives the photo screen it opened, created. */
    ActivityController<HeadPhotoEditActivity> pick(String url, int type, int luaId, int item, int requestCode) {
        // The 42 passed here is what type0CropsAndUploadsFromThePhotoScreen later finds in the
        // upload, as the mid field and as the file name 42.jpg.
        LuaCall.pickImage(url, 42, type, luaId);
        // The latest dialog is read only after idle(), so the work pickImage left pending has run
        // first.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose a photo", shadowOf(dialog).getTitle().toString());
        assertEquals("Local", shadowOf(dialog).getItems()[1].toString());
        // The tests pair item 0 with request code 1001 (the camera) and item 1, "Local", with 1002
        // (the gallery).
        shadowOf(dialog).clickOnItem(item);
        // Robolectric only records an activity started for a result and does not launch it. The
        // screen is therefore built from the recorded intent, so it gets the extras the game put
        // there.
        IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, screen.requestCode);
        return Robolectric.buildActivity(HeadPhotoEditActivity.class, screen.intent).setup();
    }

    /** Waits for activity to ask for a result with requestCode. */
    static IntentForResult asked(Activity activity, int requestCode) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, which is about 5 seconds. If no request arrives,
        // asked stays null and the requestCode read below throws a NullPointerException instead of
        // failing an assertion.
        IntentForResult asked = null;
        for (int i = 0; i < 50 && asked == null; i++) {
            Thread.sleep(100);
            asked = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(requestCode, asked.requestCode);
        return asked;
    }

    @Test
    public void type0CropsAndUploadsFromThePhotoScreen() throws Exception {
        // The served body is what answer(1) must equal once the upload is done.
        String url = serve(200, "{\"icon\":\"42.jpg\"}");
        // Type 0, Lua id 1, dialog item 1: the gallery, under request code 1002.
        HeadPhotoEditActivity screen = pick(url, 0, 1, 1, 1002).get();
        IntentForResult gallery = asked(screen, 1002);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo())));
        // With type 0, a picked image leads the screen to ask for a crop under 1003, with an
        // output width of 150.
        IntentForResult crop = asked(screen, 1003);
        assertEquals(150, crop.intent.getIntExtra("outputX", 0));
        // The crop app's answer is a 150 by 150 bitmap in the "data" extra, not a uri.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        assertEquals("{\"icon\":\"42.jpg\"}", answer(1));
        // ISO-8859-1 maps each byte to one char, so the image bytes can't break the text checks on
        // the form fields.
        String body = new String(received.get(0), "ISO-8859-1");
        assertTrue(body.contains("name=\"mid\"\r\n\r\n42\r\n"));
        assertTrue(body.contains("filename=\"42.jpg\""));
        // A multipart body ends with its boundary, here "******", followed by "--".
        assertTrue(body.endsWith("--******--\r\n"));
        assertTrue(screen.isFinishing());
    }

    /** The phone's media store, which Android asks for a content uri for the camera's file. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever method is called, it answers with the same content uri under EXTRA_STREAM.
            // The other members return null, 0 or true and keep nothing.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return scanned;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void otherTypesUploadTheShotPhotoFromTheGame() throws Exception {
        // Registering under MediaStore.AUTHORITY makes calls to the media store's authority reach
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        String url = serve(200, "saved");
        // Type 1, Lua id 2, dialog item 0: the camera, under request code 1001.
        ActivityController<HeadPhotoEditActivity> camera = pick(url, 1, 2, 0, 1001);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked(camera.get(), 1001).intent.getAction());
        // Finds the file the screen chose for the camera to write. The test photo is then moved
        // onto it, so that file holds real image bytes.
        File[] shot = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("IMG_"));
        photo().renameTo(shot[0]);
        // The phone is turned while the camera is open, a second later.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // recreate() destroys the screen and builds a new instance from its saved state. The
        // camera's answer below therefore reaches an instance that did not start the camera.
        HeadPhotoEditActivity screen = camera.recreate().get();
        // The camera answers with no data intent. The uri checked next must therefore come from
        // the file the screen chose, not from the result.
        shadowOf(screen).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(Uri.fromFile(shot[0]), shadowOf(screen).getResultIntent().getData());
        // Robolectric finds the request code by matching this intent against the one the game
        // started for a result, so it must name the same component.
        shadowOf(game).receiveResult(new Intent(game, HeadPhotoEditActivity.class),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("saved", answer(2));
        // For these types the upload's "type" field carries the type given to pickImage, here 1.
        assertTrue(new String(received.get(0), "ISO-8859-1").contains("name=\"type\"\r\n\r\n1\r\n"));
    }

    /** The gallery gives uri to screen, and screen's result goes back to the game. */
    void galleryGives(HeadPhotoEditActivity screen, Uri uri) throws InterruptedException {
        // Waits for the gallery request and answers it with uri, then hands the screen's result
        // code and intent to the game.
        shadowOf(screen).receiveResult(asked(screen, 1002).intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(game).receiveResult(new Intent(game, HeadPhotoEditActivity.class),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void pickWhileUploadingAnswers2AndEachFailureMinus1() throws Exception {
        // With isUploading set, pickImage answers Lua at once with "2" and opens no dialog.
        PickUploadImage.isUploading = true;
        LuaCall.pickImage("http://127.0.0.1:1/", 42, 0, 3);
        idle();
        assertEquals("2", answer(3));
        // The flag is cleared so the picks below reach the dialog. Each of them uploads to a url
        // that answers 500.
        PickUploadImage.isUploading = false;
        String url = serve(500, "error");
        // Type 1 skips the crop: the picked file goes back to the game and is uploaded. The 500
        // answer gives "-1".
        galleryGives(pick(url, 1, 4, 1, 1002).get(), Uri.fromFile(photo()));
        assertEquals("-1", answer(4));
        // A picked image that is gone before it is read.
        galleryGives(pick(url, 1, 5, 1, 1002).get(), Uri.fromFile(new File(game.getFilesDir(), "gone.jpg")));
        assertEquals("-1", answer(5));
        // A crop app that gives the cropped image's uri and no bitmap.
        HeadPhotoEditActivity screen = pick(url, 0, 6, 1, 1002).get();
        shadowOf(screen).receiveResult(asked(screen, 1002).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo())));
        shadowOf(screen).receiveResult(asked(screen, 1003).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo())).putExtra("outputX", 150));
        assertEquals("-1", answer(6));
        assertTrue(screen.isFinishing());
    }
}
