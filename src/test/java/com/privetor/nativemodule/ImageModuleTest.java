/*
 * Feeds ImageModule.compress pictures of random pixels and checks what it passes to its callback.
 * A large picture comes back as a smaller JPEG under Luban/image in external storage. A GIF and a
 * small picture come back as their own paths. A file that cannot be decoded, or that is missing,
 * gives "error".
 */
package com.privetor.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.privetor.nativemodule.imagemodule.ImageModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImageModuleTest {
    private final ImageModule images = new ReactHost().module("ImageModule");

    @Test
    public void compressWritesALargePictureAgainAsASmallerJpeg() throws Exception {
        // A 2000x1500 PNG of random pixels is large enough that it is compressed rather than
        // returned as it is.
        File picture = picture(2000, 1500);
        ReactHost.Calls calls = compress(picture.getPath());
        File compressed = new File((String) calls.values.get(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Luban/image"), compressed.getParentFile());
        assertTrue(compressed.getName().endsWith(".jpg"));
        assertTrue(compressed.length() < picture.length());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding with options fills outMimeType, which proves the bytes are JPEG and not only
        // the name.
        assertNotNull(BitmapFactory.decodeFile(compressed.getPath(), options));
        assertEquals("image/jpeg", options.outMimeType);
    }

    @Test
    public void compressGivesBackAGifAndASmallPictureAsTheyAre() throws Exception {
        // Only the .gif extension marks this file; its bytes are still PNG, so getting it back
        // unchanged shows the choice rests on the name.
        File gif = picture(2000, 1500);
        File renamed = new File(gif.getPath() + ".gif");
        assertTrue(gif.renameTo(renamed));
        // At 100x100 the picture is small enough to be returned unchanged.
        File small = picture(100, 100);
        assertEquals(Arrays.asList(renamed.getPath()), compress(renamed.getPath()).values);
        assertEquals(Arrays.asList(small.getPath()), compress(small.getPath()).values);
    }

    @Test
    public void compressOfWhatIsNoPictureEndsInError() throws Exception {
        File text = File.createTempFile("notes", ".jpg");
        FileOutputStream out = new FileOutputStream(text);
        // 200 KiB of zeros under a .jpg name: large enough that it is not passed back as a small
        // file, yet it cannot be decoded.
        out.write(new byte[200 * 1024]);
        out.close();
        assertEquals(Arrays.asList("error"), compress(text.getPath()).values);
        // A path that does not exist also ends in "error" rather than an exception.
        assertEquals(Arrays.asList("error"), compress(text.getPath() + ".missing").values);
    }

    private ReactHost.Calls compress(String path) throws InterruptedException {
        // A Calls object takes one invoke only, so each compress call gets its own.
        ReactHost.Calls calls = new ReactHost.Calls();
        images.compress(path, calls);
        return calls.await();
    }

    /** A PNG of random pixels, which no codec can make much smaller. */
    static File picture(int width, int height) throws IOException {
        int[] pixels = new int[width * height];
        // The fixed seed 7 gives the same pixels on every run, which keeps the file sizes
        // repeatable.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is forced to 0xff so every pixel is opaque, and nextInt(0x1000000) picks the
            // 24 RGB bits.
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        File file = File.createTempFile("picture", ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
