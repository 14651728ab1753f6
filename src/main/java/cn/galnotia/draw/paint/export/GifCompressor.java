/*
 * Shrinks a GIF to meet a byte limit and a per-frame pixel limit, and checks whether a file looks
 * like a GIF. compressGif decodes with Glide's StandardGifDecoder and re-encodes with GifEncoder,
 * dropping more frames on each pass until the output fits or too few frames remain.
 */
package cn.galnotia.draw.paint.export;

import android.graphics.Bitmap;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.paint.encode.GifEncoder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifCompressor {
    /**
     * 压缩gif文件
     *
     * @return true 执行了压缩  false 未执行压缩
     */
    public static boolean compressGif(InputStream inputStream, long fileSize, long maxSize, long pieces, long maxPieces, String outputFile) {
        // When neither limit is exceeded, the stream is closed and the output file is left
        // untouched.
        boolean needSize = fileSize > maxSize;
        boolean needPx = pieces > maxPieces;
        if (!needSize && !needPx) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException eio) {
                    eio.printStackTrace();
                }
            }
            return false;
        }

        File file = new File(outputFile);
        FileOutputStream fos = null;
        boolean compressed = false;
        try {
            GifBitmapProvider bitmapProvider = new GifBitmapProvider(Glide.get(DrawApplication.getInstance()).getBitmapPool());
            StandardGifDecoder decoder = new StandardGifDecoder(bitmapProvider);

            // The whole GIF is read in one call sized by available(); any status other than 0
            // skips encoding and returns false.
            int available = inputStream.available();
            int status = decoder.read(inputStream, available);
            if (status == 0) {

                // 像素超限时逐帧保留，否则从隔帧抽取开始
                int step = needPx ? 1 : 2;

                // Each pass recreates the output file; the loop also ends if the delete or create
                // fails.
                while ((!file.exists() || file.delete()) && file.createNewFile()) {
                    GifEncoder e = new GifEncoder();
                    fos = new FileOutputStream(file);
                    e.start(fos);
                    e.setRepeat(0);//设置播放的次数   0表示一直

                    // Any value other than -1 sets the transparency flag and disposal 2 in every
                    // frame's control block.
                    int transparent = 0xff000000;
                    e.setTransparent(transparent);
                    e.setQuality(10);

                    decoder.resetFrameIndex();

                    int n = decoder.getFrameCount();
                    int frames = 0;
                    // With 10 frames and step 2, each group advances twice and keeps frames 1, 3,
                    // 5, 7 and 9, so 5 frames are written.
                    for (int ii = 0; ii < n; ii += step) {
                        // 准备计算延时
                        // 延时的计算规则：将当前合并帧的延时时间和当前帧的原本延时计算的和作为
                        // 该帧的延时时间
                        int t = 0;
                        // Sums the delays of every frame in the group, so the kept frame covers
                        // their time, e.g. 40 + 60 = 100 ms, stored by setDelay as 10 hundredths.
                        for (int l = 0; l < step; l++) {
                            decoder.advance();
                            t = t + decoder.getNextDelay();
                        }
                        Bitmap frame = decoder.getNextFrame();
                        if (frame != null) {
                            // A frame over maxPieces pixels is scaled down: 1000x1000 with
                            // maxPieces 250000 gives factor sqrt(0.25) = 0.5, so 500x500.
                            e.addFrame(frame, true, maxPieces);
                            e.setDelay(t);
                        }
                        // Counted even when no bitmap came back, so this is the number of groups.
                        frames++;
                    }
                    compressed = e.finish();
                    try {
                        fos.close();
                        fos = null;
                    } catch (IOException eio) {
                        eio.printStackTrace();
                    }
                    step++;
                    // Stops once the size fits, or when a pass has fewer than two groups and no
                    // more frames can be dropped.
                    if (file.length() <= maxSize || frames < 2) {
                        break;
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            compressed = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException eio) {
                    eio.printStackTrace();
                }
            }
        }
        return compressed;
    }

    /**
     * True only if the first four bytes are the ASCII header GIF8 and the last byte is 59 (0x3b),
     * the trailer GifEncoder.finish writes; reads past the end give -1, so short files fail.
     */
    public static boolean isGifFile(File file) {
        if (file == null) {
            return false;
        }
        try {
            int c[] = new int[5];

            FileInputStream fileInputStream = new FileInputStream(file);
            c[0] = fileInputStream.read();
            c[1] = fileInputStream.read();
            c[2] = fileInputStream.read();
            c[3] = fileInputStream.read();

            fileInputStream.skip(fileInputStream.available() - 1);
            c[4] = fileInputStream.read();
            fileInputStream.close();
            if (c[0] == 71) {
                if (c[1] == 73) {
                    if (c[2] == 70) {
                        if (c[3] == 56) {
                            if (c[4] == 59) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
