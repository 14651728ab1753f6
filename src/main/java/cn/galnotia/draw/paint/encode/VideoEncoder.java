/*
 * Encodes bitmaps from an Mp4FrameHolder into an MP4 file through a MediaCodec encoder and a
 * MediaMuxer. recordFrames is the entry point: it notifies the holder, reports 2% progress, runs
 * encodeLoop, then always releases and reports 100%. encodeLoop waits until startRecording sets
 * recording, configures the encoder from the first frame's size, and calls encodeFrame for each
 * frame. encodeFrame turns a bitmap into YUV bytes, queues them, and has drainEncoder move encoded
 * output into the muxer. setState must be called before encodeLoop, because the cancel state is
 * read without a null check; once the holder is empty after a cancel, end of stream is queued,
 * drained, reported and released.
 */
package cn.galnotia.draw.paint.encode;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.manager.EncodeListener;
import cn.galnotia.draw.paint.export.FrameCallback;
import cn.galnotia.draw.paint.export.Mp4FrameHolder;
import cn.galnotia.draw.paint.export.ProgressListener;
import cn.galnotia.draw.paint.export.callback.ExportCallback;
import cn.galnotia.draw.utils.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {
    private static final String TAG = StringDecoder.decode("");
    private ExportCallback<String> listener;
    /**
     * Counts frames queued with pixel data; it drives both the presentation timestamps and the
     * progress percentage.
     */
    long frameIndex = 0;
    /**
     * Chosen in configureEncoder and read by bitmapToYuv to pick the planar or semi-planar
     * converter; it stays 0 until configured.
     */
    private int colorFormat;
    /**
     * Filled only on SDK 21 and below, where codec buffers are reached by array index instead of
     * getInputBuffer.
     */
    ByteBuffer[] inputBuffers = null;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaMuxer muxer;
    /**
     * Cleared only by release, which ends encodeLoop's outer loop.
     */
    private boolean running = true;
    /**
     * Set by startRecording and cleared by encodeFrame after each handled attempt and by release;
     * encodeLoop's inner loop runs while it is true.
     */
    public boolean recording;
    private int trackIndex;
    private MediaCodec codec;
    private final File outputFile;
    private final int bitrate;
    private final int frameRate;
    /**
     * Set when the output format arrives; it guards sample writes and decides whether release
     * stops the muxer.
     */
    private boolean muxerStarted;
    private final Mp4FrameHolder frameSource;
    private EncodeListener state;
    private final ProgressListener progressCallback;
    /**
     * Makes encodeLoop take the first frame from getFrame and configure the encoder when no result
     * bitmap is waiting.
     */
    private boolean firstFrameNeeded = true;
    private Handler handler;

    public VideoEncoder(Mp4FrameHolder frameSource, int frameRate, File outputFile, int bitrate, ExportCallback<String> listener, ProgressListener progressCallback) {
        this.frameRate = frameRate;
        this.outputFile = outputFile;
        this.bitrate = bitrate;
        this.frameSource = frameSource;
        this.progressCallback = progressCallback;
        recording = false;
        trackIndex = 0;
        muxerStarted = false;
        this.listener = listener;
    }

    /**
     * Rounds down to a multiple of 16 by integer division, e.g. 1080 gives 67*16 = 1072 and 100
     * gives 96; any value under 16 becomes 0.
     */
    private int alignTo16(int value) {
        return (value / 16) * 16;
    }

    /**
     * Waits up to 10 ms (10000 µs) for an input buffer; every branch returns true, so the result
     * only signals that an attempt was made.
     */
    private boolean encodeFrame(Bitmap bitmap) {
        int inputBufferIndex = codec.dequeueInputBuffer(10000L);
        if (inputBufferIndex >= 0) {
            long pts = presentationTimeUs(frameIndex);
            // The end-of-stream path runs only when cancellation is requested and the holder has
            // no frame left; an empty buffer flagged end-of-stream is queued and drained with
            // endOfStream true, so pending output reaches the muxer before release.
            if (state.isCancelled() && frameSource.getFrame() == null) {
                codec.queueInputBuffer(inputBufferIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                recording = false;
                drainEncoder(true, bufferInfo);
                if (listener != null) {
                    listener.onComplete("");
                    // Nulling the listener after onComplete stops release from also calling
                    // onCancel on it.
                    listener = null;
                }
                if (handler != null) {
                    handler.sendEmptyMessage(54621);
                }
                release();
                return true;
            } else {
                // A passed-in bitmap takes priority; otherwise the next frame is pulled from the
                // holder.
                Bitmap currentFrame = bitmap != null ? bitmap : frameSource.getFrame();
                if (currentFrame != null) {
                    // The frame is converted at its size rounded down to 16, so only the top-left
                    // region of the bitmap is read.
                    int alignedWidth = alignTo16(currentFrame.getWidth());
                    int alignedHeight = alignTo16(currentFrame.getHeight());
                    byte[] input = bitmapToYuv(alignedWidth, alignedHeight, currentFrame);
                    if (frameSource  instanceof FrameCallback) {
                        ((FrameCallback) frameSource).onFrame(currentFrame);
                    }
                    frameSource.clearFrame();
                    ByteBuffer inputBuffer;
                    if (Build.VERSION.SDK_INT <= 21) {
                        inputBuffer = inputBuffers[inputBufferIndex];
                    } else {
                        inputBuffer = codec.getInputBuffer(inputBufferIndex);
                    }
                    inputBuffer.clear();
                    inputBuffer.put(input);
                    codec.queueInputBuffer(inputBufferIndex, 0, input.length, pts, 0);
                    drainEncoder(false, bufferInfo);
                    // Maps frames into the 2 to 98 range as frameIndex*96/maxFrames+2, e.g. frame
                    // 50 of 100 gives 48+2 = 50; recordFrames reports 2 and 100 itself.
                    progressCallback.onProgress((int) (frameIndex * 96 / frameSource.getMaxFrames()) + 2);
                    frameIndex++;
                    if (handler != null) {
                        handler.sendEmptyMessage(54621);
                    }
                } else {
                    // With no frame ready, the handler is signalled and the thread sleeps 50 ms,
                    // so the caller's loop does not spin.
                    try {
                        if (handler != null) {
                            handler.sendEmptyMessage(54621);
                        }
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared after every attempt that got an input buffer, so encodeLoop's inner loop
                // ends after one frame until startRecording sets it again.
                recording = false;
            }
        } else {
            // No input buffer freed up within the timeout: signal the handler and back off 50 ms.
            if (handler != null) {
                handler.sendEmptyMessage(54621);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Microseconds from the frame count plus a 132 µs offset, e.g. frame 30 at 30 fps gives
     * 1000000+132 = 1000132; a frameRate of 0 throws ArithmeticException from the integer
     * division.
     */
    private long presentationTimeUs(long frameIndex) {
        return (frameIndex * 1000000) / frameRate + 132;
    }

    /**
     * Moves encoded output into the muxer. Without endOfStream it returns as soon as nothing is
     * ready within 10 ms; with endOfStream it keeps polling until a buffer carries the
     * end-of-stream flag.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
        final ByteBuffer[] encoderOutputBuffers;
        if (Build.VERSION.SDK_INT <= 21) {
            encoderOutputBuffers = codec.getOutputBuffers();
        }else {
            encoderOutputBuffers = null;
        }

        // Any exception is swallowed; encodeFrame has already queued an input buffer flagged
        // end-of-stream, so the loop below still sees that flag on output.
        if (endOfStream) {
            try {
                codec.signalEndOfInputStream();
            } catch (Exception e) {

            }
        }

        while (true) {
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                } else {
                    Log.i(TAG, StringDecoder.decode(""));
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format change comes once, before the first data. It adds the single video
                // track and starts the muxer, and a second change throws because tracks cannot be
                // added after start.
                if (muxerStarted) {
                    throw new RuntimeException(StringDecoder.decode(""));
                }
                MediaFormat newFormat = codec.getOutputFormat();
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (outputBufferIndex < 0) {
                Log.i(TAG, StringDecoder.decode("") + outputBufferIndex);
            } else {
                ByteBuffer outputBuffer;
                if (Build.VERSION.SDK_INT <= 21) {
                    outputBuffer = encoderOutputBuffers[outputBufferIndex];
                }else {
                    outputBuffer = codec.getOutputBuffer(outputBufferIndex);
                }


                if (outputBuffer == null) {
                    throw new RuntimeException(StringDecoder.decode("") + outputBufferIndex + StringDecoder.decode(""));
                }

                // Codec-config buffers are not written as samples; the muxer gets that data from
                // the output format given to addTrack.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d(TAG, StringDecoder.decode(""));
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException(StringDecoder.decode(""));
                    }

                    // Position and limit narrow the buffer to the valid bytes the codec reported.
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    Log.d(TAG, StringDecoder.decode("") + bufferInfo.offset + StringDecoder.decode("") + bufferInfo.size + StringDecoder.decode("") + bufferInfo.presentationTimeUs);

                    // A failed write is only logged; that sample is dropped and draining
                    // continues.
                    try{
                        muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                    }catch (Exception e){
                        Log.i(TAG, StringDecoder.decode(""));
                    }

                }

                // Every dequeued output buffer is handed back, or the codec would run out of
                // buffers and stall.
                codec.releaseOutputBuffer(outputBufferIndex, false);

                // The end-of-stream flag ends the loop whichever mode was requested.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.i(TAG, StringDecoder.decode(""));
                    } else {
                        Log.i(TAG, StringDecoder.decode(""));
                    }
                    break;
                }
            }
        }
    }

    // Planar layout: full Y plane, then the U plane, then the V plane
    private void convertToYuv420Planar(byte[] yuv, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int yIndex = 0;
        int uIndex = frameSize;
        int vIndex = frameSize + (frameSize / 4);
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int R = (argb[index] & 0x00FF0000) >> 16;
                int G = (argb[index] & 0x0000FF00) >> 8;
                int B = (argb[index] & 0x000000FF) >> 0;
                // BT.601 integer coefficients with limited range: white (255,255,255) gives Y =
                // (56228>>8)+16 = 235, and U = V = (128>>8)+128 = 128.
                int yVal = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int uVal = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int vVal = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                yuv[yIndex++] = (byte) ((yVal < 0) ? 0 : ((yVal > 255) ? 255 : yVal));
                // Chroma is written once per 2x2 block. Because widths are multiples of 16, the
                // parity of index matches the column's. For a 4x4 frame the 16 Y bytes are
                // followed by U at offset 16 and V at offset 20.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[vIndex++] = (byte) ((vVal < 0) ? 0 : ((vVal > 255) ? 255 : vVal));
                    yuv[uIndex++] = (byte) ((uVal < 0) ? 0 : ((uVal > 255) ? 255 : uVal));
                }
                index++;
            }
        }
    }

    // Semi-planar layout: full Y plane, then interleaved U/V pairs
    private void convertToYuv420SemiPlanar(byte[] yuv, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int R = (argb[index] & 0x00FF0000) >> 16;
                int G = (argb[index] & 0x0000FF00) >> 8;
                int B = (argb[index] & 0x000000FF) >> 0;
                int yVal = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int uVal = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int vVal = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                yuv[yIndex++] = (byte) ((yVal < 0) ? 0 : ((yVal > 255) ? 255 : yVal));
                // U and V are stored as adjacent pairs after the Y plane, one pair per 2x2 block.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[uvIndex++] = (byte) ((uVal < 0) ? 0 : ((uVal > 255) ? 255 : uVal));
                    yuv[uvIndex++] = (byte) ((vVal < 0) ? 0 : ((vVal > 255) ? 255 : vVal));
                }
                index++;
            }
        }
    }

    /**
     * Allocates 1.5 bytes per pixel (a 16x16 frame needs 384); any colorFormat other than the two
     * handled leaves the chroma and luma bytes all zero.
     */
    private byte[] bitmapToYuv(int width, int height, Bitmap bitmap) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];

        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                convertToYuv420Planar(yuv, argb, width, height);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                convertToYuv420SemiPlanar(yuv, argb, width, height);
                break;
        }

        return yuv;
    }

    private void configureEncoder(int width, int height) {
        // A bitrate of 0 means 3 bits per pixel per second, e.g. 1280x720 gives 2764800.
        int targetBitrate = bitrate == 0 ? 3 * width * height : bitrate;

        // The first of the two YUV 420 formats in the codec's own list order wins; if neither
        // appears, the fallback below picks semi-planar.
        for (int format : getSupportedColorFormats()) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                colorFormat = format;
                break;
            }
        }

        if (colorFormat <= 0) colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(StringDecoder.decode(""), width, height);
        mediaFormat.setInteger(StringDecoder.decode(""), colorFormat);
        mediaFormat.setInteger(StringDecoder.decode(""), targetBitrate);
        mediaFormat.setInteger(StringDecoder.decode(""), frameRate);
        mediaFormat.setInteger(StringDecoder.decode(""), 10);

        // An IOException from either creation is printed and not rethrown, so the configure and
        // start calls below still run.
        try {
            codec = MediaCodec.createEncoderByType(StringDecoder.decode(""));
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Flag 1 is CONFIGURE_FLAG_ENCODE; with no surface or crypto, input arrives as byte
        // buffers queued by encodeFrame.
        codec.configure(mediaFormat, null, null, 1);
        codec.start();

        if (Build.VERSION.SDK_INT <= 21) {
            inputBuffers = codec.getInputBuffers();
        }
    }

    /**
     * Clearing running and recording ends both loops in encodeLoop. An IllegalStateException from
     * stop is ignored so the codec is still released, and the muxer is stopped only if it was
     * started.
     */
    public void release() {
        recording = false;
        running = false;

        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
        }

        if (muxer != null) {
            try {
                if (muxerStarted) {
                    muxer.stop();
                    muxer.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (frameSource  instanceof FrameCallback) {
            ((FrameCallback) frameSource).finish();
        }

        // The listener is still set here only if onComplete was never reached, so it hears
        // onCancel.
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Takes the first encoder in MediaCodecList order whose supported types include the requested
     * type. If none matches, representativeCodecInfo stays null and the log line throws
     * NullPointerException.
     */
    public int[] getSupportedColorFormats() {
        final int channels = MediaCodecList.getCodecCount();
        MediaCodecInfo representativeCodecInfo = null;

        for (int i = 0; i < channels && representativeCodecInfo == null; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                boolean found = false;
                for (int j = 0; j < types.length && !found; j++) {
                    if (types[j].equals(StringDecoder.decode(""))) {
                        found = true;
                    }
                }
                if (found) {
                    representativeCodecInfo = codecInfo;
                }
            }
        }

        Log.d(TAG, StringDecoder.decode("") + representativeCodecInfo.getName() + StringDecoder.decode(""));
        return representativeCodecInfo.getCapabilitiesForType(StringDecoder.decode("")).colorFormats;
    }

    public void startRecording() {
        recording = true;
    }

    /**
     * The outer loop runs until release clears running or cancellation has been seen on two
     * passes; each cancelled pass calls encodeFrame(null), which ends the stream once the holder
     * is empty. It returns the last encodeFrame result, or false if none ran.
     */
    public boolean encodeLoop(Bitmap currentFrame) {
        int waitAttempts = 0;
        boolean finished = false;
        while (running && waitAttempts <= 1) {
            if (state.isCancelled()) {
                encodeFrame(null);
                waitAttempts++;
            }

            while (recording) {
                // A ready result bitmap is preferred; after encoding it is recycled and cleared so
                // it is not encoded again.
                if (frameSource.result != null && !frameSource.result.isRecycled()) {
                    firstFrameNeeded = false;
                    currentFrame = frameSource.result;
                    configureEncoder(alignTo16(currentFrame.getWidth()), alignTo16(currentFrame.getHeight()));
                    finished = encodeFrame(currentFrame);
                    if (frameSource.result != null && !frameSource.result.isRecycled()) {
                        frameSource.result.recycle();
                        frameSource.result = null;
                    }
                    currentFrame = null;
                } else if (firstFrameNeeded) {
                    firstFrameNeeded = false;
                    currentFrame = frameSource.getFrame();
                    if (currentFrame != null) {
                        configureEncoder(alignTo16(currentFrame.getWidth()), alignTo16(currentFrame.getHeight()));
                        finished = encodeFrame(currentFrame);
                        currentFrame = null;
                    } else {
                        // With no first frame there is nothing to size the encoder from, so an
                        // error toast is shown.
                        ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                    }
                } else {
                    // From recordFrames, currentFrame is null here, so encodeFrame pulls the next
                    // frame from the holder.
                    finished = encodeFrame(currentFrame);
                }
            }

            // Pause between outer passes while waiting for startRecording or cancellation.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return finished;
    }

    public void setState(EncodeListener state) {
        this.state = state;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The finally block releases the codec and muxer and reports 100% even when there are no
     * frames (maxFrames ≤ 0) or encoding throws.
     */
    public boolean recordFrames() {
        boolean ok;
        try {
            if (frameSource  instanceof FrameCallback) {
                ((FrameCallback) frameSource).onStart();
            }

            if (frameSource.getMaxFrames() > 0) {
                progressCallback.onProgress(2);
                ok = encodeLoop(null);
            } else {
                ok = false;
            }
        } finally {
            release();
            progressCallback.onProgress(100);
        }
        return ok;
    }

}
