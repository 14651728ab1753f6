package cn.galnotia.draw.paint.encode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import cn.galnotia.draw.StringDecoder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * GIF编码器
 */
public class GifEncoder {

    protected int width; // 图片宽度

    protected int height; // 图片高度

    protected int transparentColor = -1; // 背景透明色

    protected int repeat = -1; // 设置播放的次数 -1:不重复  0:一直重复

    protected int delay = 0; // 帧延时

    protected boolean started = false; // 是否启动编码

    protected boolean firstFrame = true;

    protected OutputStream out;

    protected boolean sizeSet = false;
    protected Bitmap image; // 当前帧图片
    protected byte[] rgbPixels;

    protected int sampleFactor = 10; // 色彩的采样间隔

    protected byte[] indexedPixels;
    protected int disposal = -1; // gif 帧显示方式
    protected int transparentIndex; // 透明色索引
    protected boolean ownsStream = false;
    private int[] pixelBuffer;
    protected byte[] colorTable; // RGB颜色表
    protected boolean[] usedColors = new boolean[256]; // 用过的颜色
    protected int bitDepth; // 色深
    protected int paletteBits; // 颜色表大小
    protected int x = 0; //显示左上角x坐标
    protected int y = 0; //显示左上角y坐标
    private ColorQuantizer quantizer;

    public GifEncoder() {
    }

    /**
     * Sets the number of times the set of GIF frames should be played. 0 means play
     * indefinitely. Must be invoked before the first image is added.
     *
     * @param iter int number of iterations.
     */
    public void setRepeat(int iter) {
        if (iter >= 0) {
            repeat = iter;
        }
    }

    public boolean addFrame(Bitmap im, boolean watermark, long maxPieces) {
        if ((im == null) || !started) {
            return false;
        }
        boolean ok = true;
        try {
            if (watermark) {
                int w = im.getWidth();
                int h = im.getHeight();
                long pieaces = w * h;
                if (pieaces > maxPieces) {
                    double a = maxPieces * 1.0;
                    double b = pieaces;
                    double s = Math.sqrt(a / b);
                    int nw = (int) (w * s);
                    int nh = (int) (h * s);
                    Bitmap nb = Bitmap.createScaledBitmap(im, nw, nh, true);
                    im.recycle();
                    im = nb;
                }
            }
            if (!sizeSet) {
                // use first frame's size
                setSize(im.getWidth(), im.getHeight());
            }
            image = im;
            convertPixels(); // convert to correct format if necessary
            quantizeFrame(); // build color table and map pixels to it

            if (firstFrame) {
                writeLogicalScreen(); // logical screen descriptor
                writePalette(); // global color table
                if (repeat >= 0) {
                    // use NS app extension to indicate reps
                    writeNetscapeExtension();
                }
            }
            // write graphic control extension
            writeGraphicControl();
            // image descriptor
            writeImageDescriptor();
            if (!firstFrame) {
                // local color table
                writePalette();
            }
            // encode and write pixel data
            writePixels();
            firstFrame = false;
        } catch (IOException e) {
            ok = false;
        }
        return ok;
    }

    /**
     * 编码gif图片
     */
    protected void quantizeFrame() {
        int len = rgbPixels.length;
        int nPix = len / 3;
        if (indexedPixels == null) {
            indexedPixels = new byte[nPix];
        }
        if (quantizer == null) {
            quantizer = new ColorQuantizer(rgbPixels, len, sampleFactor);
        } else {
            quantizer.reset(rgbPixels, len, sampleFactor);
        }
        // 创建颜色表
        colorTable = quantizer.getColorTable();
        for (int i = 0; i < colorTable.length; i += 3) {
            byte temp = colorTable[i];
            colorTable[i] = colorTable[i + 2];
            colorTable[i + 2] = temp;
            usedColors[i / 3] = false;
        }
        // map image pixels to new palette
        for (int i = 0, k = 0; i < nPix; i++) {
            int index = (quantizer.indexOf((rgbPixels[k++] & 0xff), (rgbPixels[k++] & 0xff), (rgbPixels[k++] & 0xff)));
            usedColors[index] = true;
            indexedPixels[i] = (byte) index;
        }
        rgbPixels = null;
        bitDepth = 8;
        paletteBits = 7;
        // get closest match to transparent color if specified
        if (transparentColor != -1) {
            transparentIndex = getTransparentIndex(transparentColor);
        }
    }

    /**
     * 关闭打开文件输出流编码
     *
     * @return
     */
    public boolean finish() {
        if (!started) {
            return false;
        }
        boolean ok = true;
        started = false;
        try {
            out.write(0x3b); // gif trailer
            out.flush();
            if (ownsStream) //如果不是通过start引用的流，用户自行关闭
            {
                out.close();
            }
        } catch (IOException e) {
            ok = false;
        }
        // reset for subsequent use
        transparentIndex = 0;
        out = null;
        image = null;
        rgbPixels = null;
        indexedPixels = null;
        colorTable = null;
        pixelBuffer = null;
        quantizer = null;
        ownsStream = false;
        firstFrame = true;
        return ok;
    }

    /**
     * 格式化bit，按照下列排序
     * A-R-G-B GIF格式要求是B-G-R-A4
     */
    protected void convertPixels() {
        int w = image.getWidth();
        int h = image.getHeight();
        if ((w != this.width) || (h != this.height)) {
            Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565); // create new image with right size/format
            Canvas g = new Canvas(temp);
            g.drawBitmap(image, 0, 0, new Paint());
            image = temp;
        }
        int[] pixels = readPixels(image);
        int pixelCount = pixels.length;
        if (rgbPixels == null) {
            rgbPixels = new byte[pixelCount * 3];
        }
        int pixel; // set RGB array
        for (int i = 0; i < pixelCount; i++) {
            pixel = pixels[i];
            int A = (pixel >>> 24) & 0xff;
            float a = A;//透明度
            if (a > 120) {
                float r = (pixel >> 16) & 0xFF;
                float g = (pixel >> 8) & 0xFF;
                float b = pixel & 0xFF;

                if ((r == 0) && (g == 0) && (b == 0)) {
                    rgbPixels[i * 3 + 0] = 0x11;
                    rgbPixels[i * 3 + 1] = 0x11;
                    rgbPixels[i * 3 + 2] = 0x11;
                } else {
                    rgbPixels[i * 3 + 0] = (byte) b;
                    rgbPixels[i * 3 + 1] = (byte) g;
                    rgbPixels[i * 3 + 2] = (byte) r;
                }
            }
        }
    }

    protected int[] readPixels(Bitmap i) {
        int w = i.getWidth();
        int h = i.getHeight();
        int[] data = null;
        if (pixelBuffer == null) {
            data = new int[w * h];
            pixelBuffer = data;
        }
        i.getPixels(pixelBuffer, 0, w, 0, 0, w, h);
        return pixelBuffer;
    }

    protected int getTransparentIndex(int color) {
        return 0;
    }

    public void setDelay(int ms) {
        delay = ms / 10;
    }

    public void setQuality(int quality) {
        this.sampleFactor = (quality < 1) ? 1 : quality;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        if (width < 1) {
            width = 320;
        }
        if (height < 1) {
            height = 240;
        }
        sizeSet = true;
    }

    public void setTransparent(int c) {
        transparentColor = c;
    }

    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        boolean ok = true;
        ownsStream = false;
        out = os;
        try {
            writeString(StringDecoder.decode(""));
        } catch (IOException e) {
            ok = false;
        }
        return started = ok;
    }

    protected void writeImageDescriptor() throws IOException {
        out.write(0x2c); // image separator
        writeShort(x); //从原点开始渲染，必须为0
        writeShort(y); //从原点开始渲染，必须为0
        writeShort(width);
        writeShort(height);
        // packed fields
        if (firstFrame) {
            // no LCT - GCT is used for first (or only) frame
            out.write(0);
        } else {
            // specify normal LCT
            out.write(0x80 | // 1 local color table 1=yes
                    paletteBits);
        }
    }

    /**
     * 设置图形控制扩展控制模块
     * 在此块中，背景色的存在以某个特定的颜色的形式来表现的
     * 也就是出现64位如“FFFFFF00”那么结尾的00，就是透明色标志
     * GIF89a中新增的技术：透明GIF功能，作用：在背景上实现透明
     *
     * @throws IOException
     */
    protected void writeGraphicControl() throws IOException {
        out.write(0x21);  //指示一个GIF扩展模块，取值为0x21
        out.write(0xF9);  //图形控制扩展标志，取值为0xF9
        out.write(4);  //图形控制扩展模块的长度，也就是它的块大小，取值为0x04
        int transp, disp;
        if (transparentColor == -1) {  //若色彩不透明
            transp = 0;
            disp = 0;
        } else {              //若设置的背景色彩为透明色
            transp = 1;  //GIF文件中包含透明色，
            disp = 2;     // 取值为0，1，2或4，0表示不清除图像
        }
        if (disposal >= 0) {
            disp = disposal & 7;
        }
        disp <<= 2;
        // packedFields  保留域，取值为0
        // disposal 作用：决定如何显示下一帧图象；
        out.write(0 | disp | // disposal  method
                0 | // user input - 0 = none
                (0) |
                transp); // transparency flag
        writeShort(delay); // delay x 1/100 sec
        out.write(transparentIndex); // 透明色在当前调色表中的索引值
        out.write(0); // block terminator  块终结符，其值为00
    }

    /**
     * Writes Logical Screen Descriptor
     * 逻辑屏幕标识符 Logical Screen Descritor
     * 全局颜色列表标识 Global Color Table
     *
     * @throws IOException
     */
    protected void writeLogicalScreen() throws IOException {
        writeShort(width);//屏幕宽度
        writeShort(height);//屏幕高度
        // global color table flag = 1 (0x80) (gct used)
        // color resolution = 7 (0x70）
        // sort flag = 0 (0x00） (未排序) sort：面标示是否按照出现频率对调色板中的颜色进行排序。
        // gc size = 7 (0x07）(考虑到前面已经标明生效，这里的大小应该是256)
        out.write(0xf0 | paletteBits);
        out.write(0);  //背景色索引
        out.write(0);  //像素宽高比
    }

    /**
     * 应用程序扩展标志，取值为0x21
     * 扩展功能标签，取值为0xFF
     * 块大小，取值为0x0B
     * 应用程序标识符，为了区别各种不同的应用程序，规定了专用的标识符
     * 应用程序验证代码，取0x03
     * 子块索引，取0x01
     * 重复次数，取0x0000表示将无限循环，取0x0E00表示循环14次。
     * 应用程序末块标志，取0x00；
     * GIF89a特性：重复播放属性
     * <p>
     * 典型的GIF文件（G89a）中，都包含一个应用程序扩展模块，当中存在着 -- 循环。
     * GIF文件通过这个特征随着指定的Animation数重复播放，一直到最后一帧，放映停止。
     * 没有表示播放次数的循环，证明只放映一次。
     *
     * @throws IOException
     */
    protected void writeNetscapeExtension() throws IOException {
        out.write(0x21); // extension introducer
        out.write(0xff); // app extension label
        out.write(11); // block size
        writeString(StringDecoder.decode(""));
        out.write(3); // sub-block size
        out.write(1); // loop sub-block id
        writeShort(repeat); // loop count (extra iterations, 0=repeat forever)
        out.write(0); // block terminator  块终结符 0x00
    }

    /**
     * 对图象数据进行编码
     *
     * @throws IOException
     */
    protected void writePixels() throws IOException {
        LzwEncoder enc = new LzwEncoder(width, height, indexedPixels, bitDepth);
        enc.encode(out);
    }

    /**
     * 全局颜色列表
     * @throws IOException
     */
    protected void writePalette() throws IOException {
        out.write(colorTable, 0, colorTable.length);
        int n = (3 * 256) - colorTable.length; //全局颜色列表的字节数为3*256
        for (int i = 0; i < n; i++) {
            out.write(0);
        }
    }

    protected void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    protected void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }
}
