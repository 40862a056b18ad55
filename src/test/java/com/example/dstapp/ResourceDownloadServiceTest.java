/*
 * Starts ResourceDownloadService three times and checks files/card_images and the card_zip_etag
 * stored in resource_download. The first run unpacks the zip and saves an ETag. A second run with
 * the same ETag leaves the folder untouched, and a changed stored ETag makes a third run replace
 * the folder.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The card-image zip from the server lands in files/card_images, once per ETag. */
public class ResourceDownloadServiceTest extends AppTest {

    /**
     * Creates the service, delivers one start command, and waits until it stops itself, which
     * marks the end of its work.
     */
    private static ResourceDownloadService start() {
        ResourceDownloadService service = Robolectric.buildService(ResourceDownloadService.class)
                .create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void downloadsOnceThenSkipsWhileTheEtagStays() {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "card_images");
        start();
        assertTrue(new File(dir, "card/card_1.png").isFile());
        // The skin folder holds eleven entries after unpacking.
        assertEquals(11, new File(dir, "skin").list().length);
        String etag = app.getSharedPreferences("resource_download", Context.MODE_PRIVATE).getString("card_zip_etag", "");
        assertFalse(etag.isEmpty());

        File marker = new File(dir, "kept.txt");
        // Renaming card_1.png to a marker makes any re-extraction visible, because card_1.png
        // would reappear.
        assertTrue(new File(dir, "card/card_1.png").renameTo(marker));
        start();
        assertTrue("a second start with the same ETag leaves the files alone", marker.isFile());
        assertFalse(new File(dir, "card/card_1.png").exists());

        // Storing an ETag that differs from the saved one makes the next start download again and
        // replace the folder, marker included.
        app.getSharedPreferences("resource_download", Context.MODE_PRIVATE).edit().putString("card_zip_etag", "old").commit();
        start();
        assertFalse("a new ETag replaces the folder", marker.exists());
        assertTrue(new File(dir, "card/card_1.png").isFile());
    }
}
