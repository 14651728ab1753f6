/*
 * Checks that GifCompressor.compressGif returns false when it cannot write the compressed copy.
 * The GIF is a one-pixel image held in memory, and the output path points into a folder that is
 * never created.
 */
package cn.galnotia.draw.paint.export;

import static org.junit.Assert.assertFalse;

import cn.galnotia.draw.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GifCompressorTest {

    /** The page's upload sends the original picture when the GIF was not compressed. */
    @Test
    public void aGifWhoseCopyCannotBeWrittenIsNotReportedAsCompressed() {
        // one white pixel
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, -1, -1, -1, 0, 0, 0,
                ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};
        // The test never creates this folder under the app cache, so the output file has no
        // directory to go into.
        File missingFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing");
        String out = new File(missingFolder, "compressed.gif").getPath();
        // The four numeric limits stay as given; the test only relies on the output path being
        // unwritable.
        assertFalse(GifCompressor.compressGif(new ByteArrayInputStream(gif), 2_000_000, 1_000_000, 500_000, 250_000, out));
    }
}
