/*
 * Holds an uncompressed BMP image as byte rows padded to a multiple of four bytes, plus a palette
 * that 1-, 4- and 8-bit images index into, while 24- and 32-bit images store their channel bytes
 * directly. load parses the headers, palette and rows from a stream, and save writes the same
 * layout back. getPixel and setPixel map a top-left based coordinate to a stored row by the sign
 * of the height, and for palette formats setPixel appends each new color to the palette. scale and
 * convertToMonochrome sample the source through getScaledPixel's bilinear interpolation;
 * convertToMonochrome then thresholds brightness, optionally with error diffusion, into a 1-bit
 * image.
 */
package jp.co.telrinia.smapri;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * mWidth, mHeight and mBitCount mirror the BMP info header: a positive mHeight means mData stores
 * the bottom row first, a negative one the top row first, and the constructor and load both build
 * |mHeight| rows of getStride() bytes each.
 */
public class Bitmap {
    
    /**
     * Number of pixels of the horizontal direction
     */
    private int mWidth;
    /**
     * Number of pixels of the vertical direction
     */
    private int mHeight;
    /**
     * Number of bits of the pixels
     */
    private int mBitCount;
    
    /**
     * Color palette, ordered by color index
     */
    ArrayList<Integer> mColorPalette;
    
    /**
     * Data of the pixels
     */
    ArrayList<byte[]> mData;
    
    /**
     * Leaves every field empty so that load can fill the dimensions, palette and rows straight
     * from a stream.
     */
    protected Bitmap() {
        mWidth = 0;
        mHeight = 0;
        mBitCount = 0;
        mColorPalette = new ArrayList<Integer>();
        mData = new ArrayList<byte[]>();
    }
    
    /**
     * Constructor
     * @param width Number of the pixels of the horizontal direction
     * @param height Number of the pixels of the vertical direction
     * @param bitCount Number of bits of the pixels
     * @param baseColor Base-color of the pixels
     */
    public Bitmap(int width, int height, int bitCount, int baseColor) {
        mWidth = width;
        mHeight = height;
        mBitCount = bitCount;
        mColorPalette = new ArrayList<Integer>();
        mData = new ArrayList<byte[]>();
        
        // Rows are allocated before painting because setPixel writes into existing row arrays; the
        // absolute height lets a negative, top-to-bottom height still get its rows.
        int height_ = getHeight();
        int stride = getStride();
        int x;
        int y;
        
        // Allocate spaces of the pixel data
        for (y =0; y < height_; y++) {
            byte[] rowData = new byte[stride];
            mData.add(rowData);
        }
        
        // Set the base-color
        for (y =0; y < height_; y++) {
            for (x = 0; x < mWidth; x++) {
                // Because the palette starts empty, painting with baseColor makes it palette index
                // 0 for 1-, 4- and 8-bit images whenever width and height are positive; later
                // colors take the following indexes.
                setPixel(x, y, baseColor);
            }
        }
    }
    
    /**
     * Getter for the width of the bitmap
     * @return Bitmap width
     */
    public int getWidth() {
        return mWidth;
    }
    
    /**
     * Getter for the height of the bitmap
     * @return Bitmap height
     */
    public int getHeight() {
        // The bitmap height could be negative number (top-to-bottom format)
        return Math.abs(mHeight);
    }
    
    /**
     * Getter for the number of bytes of its one-horizontal-line
     * @return Number of bytes
     */
    private int getStride() {
        // It's 32-bit-aligned
        // (bitCount * width).aligned32 / 8
        int rowBitsLength = mBitCount*mWidth;
        // Rounds the row's bit length up to whole 32-bit words and converts to bytes: 1 bit by 100
        // pixels is 100 bits, so 3 words (12 bytes) plus 4 for the remainder gives 16; 24 bits by
        // 3 pixels is 72 bits, so 8 + 4 = 12 bytes.
        int stride = rowBitsLength / 32 * 4;
        if (rowBitsLength % 32 > 0) {
            stride += 4;
        }
        
        return stride;
    }
    
    /**
     * Getter for the pixel
     * @param x position of the horizontal direction
     * @param y position of the vertical direction
     * @return Color information constructed as alpha, red, green, blue (each 8-bits)
     */
    public int getPixel(int x, int y) {
        int color = 0;
        
        byte[] rowData;
        int colorIndex;
        // y counts from the top: with a positive height rows are stored bottom first, so for
        // height 10, y = 0 reads stored row 9.
        if (mHeight > 0) {
            // bottom-to-top format
            rowData = mData.get( mHeight - y - 1 );
        }
        else {
            // top-to-bottom format
            rowData = mData.get( y );
        }
        switch (mBitCount) {
        case 1: {
            int byte1Position = x / 8;
            // Pixels are packed from the most significant bit, so x = 10 reads byte 1, bit 5.
            int bit1Position = 7 - x % 8;
            byte byte1Data = rowData[byte1Position];
            colorIndex = (byte1Data >> bit1Position) & 0x01;
            break;
        }
        case 4: {
            int byte4Position = x / 2;
            // Even x sits in the high nibble and odd x in the low one; the mask also removes the
            // sign bits that shifting a negative byte brings in.
            int bit4Position = 1 - x % 2;
            byte byte4Data = rowData[byte4Position];
            colorIndex = (byte4Data >> (bit4Position * 4)) & 0x0f;
            break;
        }
        case 8:{
            // Masking turns the signed byte into an index from 0 to 255.
            colorIndex = (rowData[x] & 0xff);
            break;
        }
        case 24: {
            // -1 marks that no palette lookup follows; the bytes are stored blue, green, red, and
            // alpha is set to 0.
            colorIndex = -1;
            color = getIntColor(
                    (byte)0,
                    rowData[x*3+2],
                    rowData[x*3+1],
                    rowData[x*3]
            );
            break;
        }
        case 32: {
            // 32-bit pixels carry alpha in their fourth byte.
            colorIndex = -1;
            color = getIntColor(
                    rowData[x*4+3],
                    rowData[x*4+2],
                    rowData[x*4+1],
                    rowData[x*4]
            );
            break;
        }
        default: {
            // Bit counts other than 1, 4, 8, 24 and 32 can be loaded but not read or written.
            throw new UnsupportedOperationException();
        }
        }
        
        // It reads color palette if required
        if ( colorIndex >= 0 ) {
            if (colorIndex < mColorPalette.size()) {
                color = mColorPalette.get(colorIndex);
            }
            else {
                // An index past the end of the palette, possible when a file declares fewer colors
                // than its bits can address, reads as 0.
                color = 0;
            }
        }
        
        return color;
    }
    
    /**
     * Getter for the bilinearly interpolated pixel of the scaled image
     * @param horizontalScaleFactor1000 Scale factor in the horizontal direction, multiplied by 1000
     * @param verticalScaleFactor1000 Scale factor in the vertical direction, multiplied by 1000
     * @param x position of the horizontal direction
     * @param y position of the vertical direction
     * @return Color information constructed as alpha, red, green, blue (each 8-bits)
     */
    protected int getScaledPixel(int horizontalScaleFactor1000, int verticalScaleFactor1000, int x, int y) {
        
        // 元画像上の位置（1000倍）
        int locationX1000 = (int)( (long)x*1000000/horizontalScaleFactor1000 );
        // The target coordinate is divided by the scale to give a source position in thousandths;
        // with a factor of 2000, x = 3 gives 3 000 000 / 2000 = 1500, that is 1.5 source pixels.
        // The long cast keeps x times 1 000 000 from overflowing int.
        int locationY1000 = (int)( (long)y*1000000/verticalScaleFactor1000 );
        
        // 各位置の下の桁を切り捨てる
        int left = locationX1000 / 1000;
        int top = locationY1000 / 1000;
        // The sample falls between column left and left + 1; for 1500 that is columns 1 and 2,
        // with a weight of 500 toward the right one.
        int right = left + 1;
        int bottom = top + 1;
        int distanceX1000 = Math.max(locationX1000  - (left * 1000), 0);
        int distanceY1000 = Math.max(locationY1000  - (top * 1000), 0);
        
        int height = getHeight();
        
        // clamp処理
        left = Math.max(left,  0);
        top = Math.max(top, 0);
        // Clamping the right and bottom neighbours to the last column and row makes samples at the
        // edge reuse the edge pixel.
        right = Math.min(right, mWidth-1);
        bottom = Math.min(bottom, height-1);
        
        int color0 = getPixel(left, top);
        int color1 = getPixel(right, top);
        int color2 = getPixel(left, bottom);
        int color3 = getPixel(right, bottom);
        
        // 色毎に分離して補間
        int color = 0;
        // Each of the four bytes, alpha included, is interpolated on its own: first across x for
        // the top and bottom pairs, then across y, so the weights multiply to a total of 1 000
        // 000.
        for (int b = 0; b < 4; b++) {
            int shift = b * 8;
            int c0 = (color0 >> shift) & 0xff;
            int c1 = (color1 >> shift) & 0xff;
            int c2 = (color2 >> shift) & 0xff;
            int c3 = (color3 >> shift) & 0xff;
            
            int c01 = (1000 - distanceX1000) * c0 + distanceX1000 * c1;
            int c23 = (1000 - distanceX1000) * c2 + distanceX1000 * c3;
            int c = (1000 - distanceY1000) * c01 + distanceY1000 * c23;
            
            // Adding 500 000 before dividing rounds to the nearest value; the largest sum, 255
            // times 1 000 000, still fits in an int.
            color |= ( ((c + 500000) / 1000000) & 0xff ) << shift;
        }
        
        return color;
    }
    
    /**
     * Setter of the pixel
     * @param x position of the horizontal direction
     * @param y position of the vertical direction
     * @param color Color information constructed as alpha, red, green, blue (each 8-bits)
     */
    public void setPixel(int x, int y, int color) {
        
        // Check to search register color
        // Register color if it doesn't exist
        int currentColorIndex = -1;
        // A color is added only when no palette entry equals it, so the first matching index is
        // reused and repeated writes do not grow the palette.
        int count = mColorPalette.size();
        for (int i = 0; i < count; i++) {
            int color_ = mColorPalette.get(i);
            if (color == color_) {
                currentColorIndex = i;
                break;
            }
        }
        
        byte[] rowData;
        if (mHeight > 0) {
            // Rows are chosen the same way as in getPixel, so a written pixel reads back at the
            // same coordinate.
            rowData = mData.get( mHeight - y - 1 );
        }
        else {
            // top-to-bottom format
            rowData = mData.get( y );
        }
        switch (mBitCount) {
        case 1: {
            if (currentColorIndex < 0) {
                // Register color to palette
                if (mColorPalette.size() >= 2) {
                    // A 1-bit palette holds at most two colors; a third distinct color throws
                    // before the pixel is touched.
                    throw new IndexOutOfBoundsException();
                }
                mColorPalette.add(color);
                currentColorIndex = mColorPalette.size()-1;
            }
            
            int byte1Position = x / 8;
            int bit1Position = 7 - x % 8;
            byte byte1Data = rowData[byte1Position];
            // The bit is cleared first so that writing index 0 over a 1 works; the index is then
            // ORed in at the position getPixel reads.
            byte1Data &= ~(1 << bit1Position);
            byte1Data |= (currentColorIndex << bit1Position);
            rowData[byte1Position] = byte1Data;
            break;
        }
        case 4: {

            if (currentColorIndex < 0) {
                // Register color to palette
                if (mColorPalette.size() >= 16) {
                    // Sixteen colors are the limit for 4-bit pixels.
                    throw new IndexOutOfBoundsException();
                }
                mColorPalette.add(color);
                currentColorIndex = mColorPalette.size()-1;
            }
            
            int byte4Position = x / 2;
            int bit4Position = 1 - x % 2;
            byte byte4Data = rowData[byte4Position];
            // Only this x's nibble is cleared and replaced, leaving the neighbouring pixel in the
            // same byte as it was.
            byte4Data &= ~(0x0f << (bit4Position * 4));
            byte4Data |= (currentColorIndex << (bit4Position * 4));
            rowData[byte4Position] = byte4Data;
            break;
        }
        case 8:{
            if (currentColorIndex < 0) {
                // Register color to palette
                if (mColorPalette.size() >= 256) {
                    // An 8-bit palette stops at 256 colors.
                    throw new IndexOutOfBoundsException();
                }
                mColorPalette.add(color);
                currentColorIndex = mColorPalette.size()-1;
            }
            rowData[x] = (byte)currentColorIndex;
            break;
        }
        case 24: {
            // Direct-color pixels bypass the palette and store the color's low byte, blue, first;
            // 24-bit pixels drop alpha.
            rowData[x*3] = (byte)( (color) & 0xff );
            rowData[x*3+1] = (byte)( (color >> 8) & 0xff );
            rowData[x*3+2] = (byte)( (color >> 16) & 0xff );
            break;
        }
        case 32: {
            rowData[x*4] = (byte)( (color) & 0xff );
            rowData[x*4+1] = (byte)( (color >> 8) & 0xff );
            rowData[x*4+2] = (byte)( (color >> 16) & 0xff );
            rowData[x*4+3] = (byte)( (color >> 24) & 0xff );
            break;
        }
        default: {
            throw new UnsupportedOperationException();
        }
        }
    }
    
    /**
     * Getter of lightness value (Max+Min)/2 method
     * @param color Target color information
     * @return Lightness value
     */
    public static int getLightness(int color) {
        // Takes (max + min) / 2 over red, green and blue, ignoring alpha; for 0x00FF8000 that is
        // (255 + 0) / 2 = 127.
        int b = (color) & 0xff;
        int g = (color >> 8) & 0xff;
        int r = (color >> 16) & 0xff;
        int l = (Math.max(Math.max(Math.max(0, b), g), r) + Math.min(Math.min(Math.min(255, b), g), r)) / 2;
        
        return l;
    }
    
    /**
     * Brightness getter, weighted sum of red, green and blue scaled by 1000
     * @param color Target color information
     * @return Brightness value
     */
    private static int getBrightnessInt(int color) {
        int b = (color) & 0xff;
        int g = (color >> 8) & 0xff;
        int r = (color >> 16) & 0xff;
        // The weights add up to 1000, so the result is the brightness times 1000, from 0 for black
        // to 255 000 for white, the scale the thresholds in convertToMonochrome use.
        int brightness = (299 * r + 587 * g + 114 * b);
        
        return brightness;
    }
    
    /**
     * Opens the named file and closes it in finally, whether parsing returns or throws.
     */
    public static Bitmap load(String pathName) throws IOException {
        FileInputStream input = new FileInputStream(pathName);
        try {
            return load(input);
        }
        finally {
            input.close();
        }
    }
    
    /**
     * Parses the stream field by field; every failed check throws an IOException without a
     * message.
     */
    public static Bitmap load(InputStream input) throws IOException {
        Bitmap bitmap = new Bitmap();
        
        byte[] bitmapFileHeader = new byte[14];
        int tmp = input.read(bitmapFileHeader);
        // One read call must fill the 14-byte file header; a short read is treated as a broken
        // file.
        if (tmp != bitmapFileHeader.length) {
            throw new IOException();
        }
        // The first two bytes must be the ASCII signature "BM".
        if (bitmapFileHeader[0] != 0x42) {
            throw new IOException();
        }
        if (bitmapFileHeader[1] != 0x4d) {
            throw new IOException();
        }
        // Offset 10 holds where the pixel data starts, used below to cross-check the header and
        // palette sizes.
        int offBits = bytesToInteger(bitmapFileHeader, 10);
        
        byte[] bitmapInfoHeaderSizeBytes = new byte[4];
        final int biCompression;
        final int biClrUsed;
        tmp = input.read(bitmapInfoHeaderSizeBytes);
        if (tmp != bitmapInfoHeaderSizeBytes.length) {
            throw new IOException();
        }
        int bitmapInfoHeaderSize = bytesToInteger(bitmapInfoHeaderSizeBytes, 0);
        // The info header must be at least 16 bytes, enough to reach the bit count at offset 14,
        // and must end before the pixel data starts.
        if (bitmapInfoHeaderSize < 16 || bitmapInfoHeaderSize > offBits - bitmapFileHeader.length) {
            throw new IOException();
        }
        
        // At most the first 40 bytes, the size of the basic info header, are kept; the four size
        // bytes already read are copied in front so offsets match the file.
        byte[] bitmapInfoHeader = new byte[Math.min(bitmapInfoHeaderSize, 40)];
        System.arraycopy(bitmapInfoHeaderSizeBytes, 0, bitmapInfoHeader, 0, bitmapInfoHeaderSizeBytes.length);
        tmp = input.read(bitmapInfoHeader, bitmapInfoHeaderSizeBytes.length, bitmapInfoHeader.length - bitmapInfoHeaderSizeBytes.length);
        if (tmp != bitmapInfoHeader.length - bitmapInfoHeaderSizeBytes.length) {
            throw new IOException();
        }
        long remainingHeader = (long)bitmapInfoHeaderSize - bitmapInfoHeader.length;
        // Longer headers are skipped. skip may return 0 without reaching the end, so a one-byte
        // read decides whether the stream really ended.
        while (remainingHeader > 0) {
            long skipped = input.skip(remainingHeader);
            if (skipped <= 0) {
                if (input.read() < 0) {
                    throw new IOException();
                }
                skipped = 1;
            }
            remainingHeader -= skipped;
        }
        
        // Width, height and bit count sit at offsets 4, 8 and 14 of the info header.
        bitmap.mWidth = bytesToInteger(bitmapInfoHeader, 4);
        bitmap.mHeight = bytesToInteger(bitmapInfoHeader, 8);
        bitmap.mBitCount = bytesToShort(bitmapInfoHeader, 14);
        // Integer.MIN_VALUE is refused because Math.abs of it stays negative, which getHeight
        // relies on not happening.
        if (bitmap.mWidth <= 0 || bitmap.mHeight == 0 || bitmap.mHeight == Integer.MIN_VALUE) {
            throw new IOException();
        }
        if (bitmap.mBitCount <= 0 || bitmap.mBitCount > 32) {
            throw new IOException();
        }
        // Keeps mBitCount times mWidth plus the padding added in getStride within int range.
        if ((long)bitmap.mBitCount * bitmap.mWidth > Integer.MAX_VALUE - 31) {
            throw new IOException();
        }
        // Compression is read only when the kept header is longer than 20 bytes, otherwise it
        // counts as 0, and only uncompressed data is accepted.
        if (20 < bitmapInfoHeader.length) {
            biCompression = bytesToInteger(bitmapInfoHeader, 16);
        }
        else {
            biCompression = 0;
        }
        if (biCompression != 0) {
            throw new IOException();
        }
        // The used-color count is read only from headers longer than 36 bytes; shorter headers
        // count as 0.
        if (36 < bitmapInfoHeader.length) {
            biClrUsed = bytesToInteger(bitmapInfoHeader, 32);
        }
        else {
            biClrUsed = 0;
        }
        if (biClrUsed < 0) {
            throw new IOException();
        }
        
        // A zero color count means the full palette for the bit count
        int colorCount = biClrUsed;
        if (colorCount == 0) {
            if (bitmap.mBitCount <= 8) {
                // For example an 8-bit image with a count of 0 gets 256 colors, while 24- and
                // 32-bit images with 0 keep no palette.
                colorCount = 1 << bitmap.mBitCount;
            }
        }
        
        // The pixel data must begin right after the headers and palette; for that 8-bit example
        // with a 40-byte header offBits must be 14 + 40 + 256 × 4 = 1078.
        if (offBits != (long)bitmapFileHeader.length + bitmapInfoHeaderSize + ((long)colorCount *4)) {
            throw new IOException();
        }
        
        // Loading color palette
        byte[] color = new byte[4];
        int i;
        for (i = 0; i < colorCount; i++) {
            tmp = input.read(color);
            if (tmp != color.length) {
                throw new IOException();
            }
            
            // Palette entries are stored blue, green, red, reserved; the reserved byte becomes the
            // alpha byte.
            int intColor = getIntColor(color);
            bitmap.mColorPalette.add(intColor);
        }
        
        // Bitmap data
        int stride = bitmap.getStride();
        int height = bitmap.getHeight();
        
        for (i = 0; i < height; i++) {
            byte[] rowData = new byte[stride];
            int off = 0;
            // read may return fewer bytes than asked, so each row is filled in a loop; -1 before
            // the row is full means the data ended early.
            while (off < rowData.length) {
                tmp = input.read(rowData, off, rowData.length - off);
                if (tmp < 0) {
                    throw new IOException();
                }
                off += tmp;
            }
            
            // Rows are kept in file order, so save writes them back in the same order.
            bitmap.mData.add(rowData);
        }
        
        return bitmap;
    }

    /**
     * Parses an in-memory BMP image through the same stream reader.
     */
    public static Bitmap load(byte[] data) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        try {
            return load(input);
        }
        finally {
            input.close();
        }
    }
    
    /**
     * Scales the bitmap into a new 24-bit bitmap with bilinear interpolation
     * @param horizontalScaleFactor Scale factor in the horizontal direction
     * @param verticalScaleFactor Scale factor in the vertical direction
     * @return Scaled bitmap
     */
    public Bitmap scale(float horizontalScaleFactor, float verticalScaleFactor) {
        
        // Sizes are truncated, and for positive factors the height keeps the sign of mHeight, so
        // the result keeps the source row order.
        int scaledWidth = (int)(mWidth * horizontalScaleFactor);
        int scaledHeight = (int)(mHeight * verticalScaleFactor);

        // The result is 24-bit so interpolated colors need no palette.
        Bitmap scaledBitmap = new Bitmap(scaledWidth, scaledHeight, 24, 0);
        
        // The factors are truncated to thousandths, e.g. 1.5 becomes 1500, matching the
        // fixed-point math in getScaledPixel.
        int horizontalScaleFactor1000 = (int)(horizontalScaleFactor * 1000);
        int verticalScaleFactor1000 = (int)(verticalScaleFactor * 1000);
        
        // 補間値算出
        int y;
        int x;
        // Rows are counted by absolute height because a negative height means top-to-bottom rows.
        int height = Math.abs(scaledHeight);
        for (y = 0; y < height; y++) {
            
            for (x = 0; x < scaledWidth; x++) {
                int color = getScaledPixel(horizontalScaleFactor1000, verticalScaleFactor1000, x, y);
                scaledBitmap.setPixel(x, y, color);
            }
        }
        
        return scaledBitmap;
    }
    
    /**
     * 白黒2値化
     * 背景色：白
     * 
     * @param desiredWidth Width of the resulting bitmap
     * @param desiredHeight Height of the resulting bitmap
     * @param horizontalScaleFactor Scale factor in the horizontal direction
     * @param verticalScaleFactor Scale factor in the vertical direction
     * @param horizontalAlignType Horizontal alignment of the drawn image
     * @param verticalAlignType Vertical alignment of the drawn image
     * @param binarizationType Binarization method
     * @return 1-bit monochrome bitmap
     */
    public Bitmap convertToMonochrome(int desiredWidth, int desiredHeight, float horizontalScaleFactor, float verticalScaleFactor, HorizontalAlignmentType horizontalAlignType, VerticalAlignmentType verticalAlignType, BinarizationMethodType binarizationType) {
        
        // レイアウトオブジェクトの倍率サイズを四捨五入
        int horizontalScaleFactor1000 = (int)(1000f * horizontalScaleFactor + 0.5f);
        // Unlike scale, these factors are rounded to the nearest thousandth.
        int verticalScaleFactor1000 = (int)(1000f * verticalScaleFactor + 0.5f);
        
        // 倍率を考慮したオリジナルビットマップの幅と高さ.幅は１の位で四捨五入
        int bitmapWidth = (mWidth * horizontalScaleFactor1000 + 500 )/ 1000;
        // The drawn size is rounded to whole pixels and capped at the target; width 200 at 0.5
        // gives (200 × 500 + 500) / 1000 = 100.
        bitmapWidth = Math.min(bitmapWidth, desiredWidth);
        
        // 高さは逆書きに対応させる。高さは１の位で四捨五入
        int bitmapHeight = (Math.abs(mHeight * verticalScaleFactor1000) + 500) / 1000;
        // The absolute value makes a negative, top-to-bottom source height give a positive drawn
        // height.
        bitmapHeight = Math.min(bitmapHeight, desiredHeight);
        
        // オリジナルの左上座標（水平位置）
        int originX;
        // Right alignment puts the image against the right edge and centering halves the spare
        // width with integer division, so a 100-pixel image in 101 pixels starts at 0; any other
        // type aligns left.
        switch (horizontalAlignType) {
        case ALIGN_RIGHT:
            originX = desiredWidth - bitmapWidth;
            break;
            
        case ALIGN_CENTER:
            originX = (desiredWidth - bitmapWidth) / 2;
            break;
            
        default:
            originX = 0;
            break;
        }
        
        // オリジナルの左上座標（垂直位置）
        int originY;
        // Vertical placement follows the same rules, with any type other than bottom or center
        // aligning to the top.
        switch (verticalAlignType) {
        case ALIGN_BOTTOM:
            originY = desiredHeight - bitmapHeight;
            break;
            
        case ALIGN_CENTER:
            originY = (desiredHeight - bitmapHeight) / 2;
            break;
            
        default:
            originY = 0;
            break;
        }
        
        // 黒と白の色値
        int black = getIntColor((byte)0, (byte)0, (byte)0, (byte)0);
        // (byte)-1 becomes 0xff after masking, so white is 0x00FFFFFF and black is 0.
        int white = getIntColor((byte)0, (byte)-1, (byte)-1, (byte)-1);
        
        // 白黒2値化ビットマップ生成
        Bitmap monochromeBitmap = new Bitmap(desiredWidth, desiredHeight, 1, white);
        
        // Creating the result with white as base color gives white palette index 0 and black index
        // 1 once first written. The threshold is the midpoint of the 0 to 255 000 range of
        // getBrightnessInt.
        float threshold = 127.5f * 1000;
        
        // Holds the error data on the current line
        int[] errorData = new int[bitmapHeight];
        // Holds the error data on the next line
        int[] errorData1 = new int[bitmapHeight];

        // The outer loop walks columns and the inner loop rows, so the line that carries errors is
        // a column: errorData holds corrections for the current column, and errorData1 collects
        // those for the next column and is copied over at its start.
        int x;      // ビットマップの水平位置
        int y;      // ビットマップの垂直位置
        
        // 2値化処理
        for (x = 0; x < bitmapWidth; x++) {
            
            // Current line = next line
            System.arraycopy(errorData1, 0, errorData, 0, bitmapHeight);
            // Reset back
            Arrays.fill(errorData1, 0);
            
            for (y = 0; y < bitmapHeight; y++) {
                
                // 現在の座標の輝度取得
                int brightnessOrig = getBrightnessInt(getScaledPixel(horizontalScaleFactor1000, verticalScaleFactor1000, x, y));
                // Error carried from earlier pixels shifts the brightness before thresholding;
                // with any binarization type other than ERROR_DIFFUSION both arrays stay zero, so
                // this is a plain threshold.
                int currentBrightness = brightnessOrig + errorData[y];
                
                int targetColor;
                int targetBrightness;
                // 白黒画像2値化処理
                if ( currentBrightness < threshold ) {
                    // 黒
                    targetColor = black;
                    // The error is what the chosen color failed to reproduce: the whole brightness
                    // when black is chosen, and the brightness minus 255 000 when white is.
                    targetBrightness = currentBrightness;
                }
                else {
                    // 白
                    targetColor = white;
                    targetBrightness = currentBrightness - (255 * 1000);
                }
                
                // ビットマップの水平位置
                final int bitmapX = originX + x;
                
                // ビットマップの垂直位置
                final int bitmapY = originY + y;
                
                // Pixels outside the target are not drawn, but their error still spreads.
                if ( (bitmapX >= 0) && (bitmapX < desiredWidth) && (bitmapY >= 0) && (bitmapY < desiredHeight) ) {
                    
                    // At odd x and odd y, for mid-tone source pixels between 85 000 and 170 000,
                    // the 2×2 block ending here is checked; if the pixel above differs from the
                    // new color while the upper-left matches the one above and the left matches
                    // the new color, the two are swapped. Since x and y are odd, the neighbours
                    // above and to the left lie in the drawn area.
                    if ( ((y % 2) == 1) && ((x % 2) == 1) && (85 * 1000 < brightnessOrig) && (brightnessOrig < 170 * 1000) ) {
                        // 垂直方向の2連続ピクセルおよび水平方向の2連続ピクセルをスキャンした場合、ピクセルの状態に応じて2値化結果を微調整
                        
                        int colorTop = monochromeBitmap.getPixel(bitmapX, bitmapY-1);
                        if ( targetColor != colorTop ) {
                            int colorLeftTop = monochromeBitmap.getPixel(bitmapX-1, bitmapY-1);
                            int colorLeft = monochromeBitmap.getPixel(bitmapX-1, bitmapY);
                            if ( (colorLeftTop == colorTop) && (colorLeft == targetColor) ) {
                                monochromeBitmap.setPixel(bitmapX, bitmapY-1, targetColor);
                                targetColor = colorTop;
                            }
                        }
                    }
                    
                    monochromeBitmap.setPixel(bitmapX, bitmapY, targetColor);
                }
                
                // Floyd–Steinberg weights turned sideways: 7/16 goes to the next pixel down this
                // column, and 3/16, 5/16 and 1/16 to the rows above, level and below in the next
                // column; neighbours past the top or bottom edge are skipped.
                if (binarizationType == BinarizationMethodType.ERROR_DIFFUSION) {
                    // 画素の誤差を周囲にフィードバック
                    if (y + 1 < bitmapHeight) {
                        errorData[y + 1] += targetBrightness * 7 / 16;
                    }
                    if (y - 1 >= 0) {
                        errorData1[y - 1] += targetBrightness * 3 / 16;
                    }
                    errorData1[y] += targetBrightness * 5 / 16;
                    if (y + 1 < bitmapHeight) {
                        errorData1[y + 1] += targetBrightness / 16;
                    }
                }
            }
        }
        
        return monochromeBitmap;
    }
    
    /**
     * Writes a 14-byte file header, a 40-byte info header, the palette and the rows; a zero height
     * or non-positive width writes nothing.
     */
    public void save(OutputStream output) throws IOException {
        if (mHeight == 0) {
            return;
        }
        if (mWidth <= 0) {
            return;
        }
        
        {
            byte[] bitmapFileHeader = new byte[14];
            byte[] bitmapInfoHeader = new byte[40];
            
            int pos = 0;
            pos += bitmapFileHeader.length;
            pos += bitmapInfoHeader.length;
            
            // Pixel data starts after both headers and the palette; a two-color 1-bit image gives
            // 54 + 8 = 62.
            final int offBits = pos + (mColorPalette.size() * 4);
            
            // The image size is summed from the stored rows, each already padded to the stride.
            int imageSize = 0;
            for (byte[] rowData : mData) {
                imageSize += rowData.length;
            }
            
            int size = offBits + imageSize;
            
            // Make BITMAPFILEHEADER and write to stream
            bitmapFileHeader[0] = (byte)0x42;
            bitmapFileHeader[1] = (byte)0x4d;
            integerToBytes(size, bitmapFileHeader, 2);
            integerToBytes(offBits, bitmapFileHeader, 10);
            output.write(bitmapFileHeader);
            
            // Make BITMAPINFOHEADER and write to stream
            integerToBytes(bitmapInfoHeader.length, bitmapInfoHeader, 0);
            integerToBytes(mWidth, bitmapInfoHeader, 4);
            integerToBytes(mHeight, bitmapInfoHeader, 8);
            // Planes is 1, and compression, both resolutions and the important-color count are 0.
            shortToBytes((short)1, bitmapInfoHeader, 12);
            shortToBytes((short)mBitCount, bitmapInfoHeader, 14);
            integerToBytes(0, bitmapInfoHeader, 16);
            integerToBytes(imageSize, bitmapInfoHeader, 20);
            integerToBytes(0, bitmapInfoHeader, 24);
            integerToBytes(0, bitmapInfoHeader, 28);
            // The used-color count is written as the actual palette size, the same count offBits
            // was computed from.
            integerToBytes(mColorPalette.size(), bitmapInfoHeader, 32);
            integerToBytes(0, bitmapInfoHeader, 36);
            output.write(bitmapInfoHeader);
            
            // Write color palette
            for (int intColor : mColorPalette) {
                byte[] color = getByteArrayColor(intColor);
                output.write(color);
            }
        }
        
        // Write image data - row order follows the sign of the height
        for (byte[] rowData : mData) {
            // Rows go out in storage order, which together with the signed height keeps the
            // picture's orientation.
            output.write(rowData);
        }
    }
    
    protected static int getIntColor(byte[] bytes) {
        // Palette bytes are in blue, green, red, reserved order, so byte 3 becomes alpha.
        return getIntColor(bytes[3], bytes[2], bytes[1], bytes[0]);
    }
    
    protected static int getIntColor(byte a, byte r, byte g, byte b) {
        int color = 0;
        
        // Each byte is masked because Java sign-extends it when shifting; (byte)-1 as green gives
        // 0xff00, not 0xffffff00.
        color |= (b) & 0xff;
        color |= (g << 8) & 0xff00;
        color |= (r << 16) & 0xff0000;
        color |= (a << 24) & 0xff000000;
        
        return color;
    }
    
    protected static byte[] getByteArrayColor(int color) {
        // Inverse of getIntColor(byte[]): the lowest byte, blue, comes first.
        byte[] bytes = new byte[] {
                (byte)(color & 0xff),
                (byte)((color >> 8) & 0xff),
                (byte)((color >> 16) & 0xff),
                (byte)((color >> 24) & 0xff),
        };
        return bytes;    
    }
    
    protected static short bytesToShort(byte[] bytes, int start) {
        short value = 0;
        
        // Little-endian: the first byte is the low one. Two 0xff bytes give the short -1, which
        // load's bit-count check refuses.
        value |= (bytes[start]) & 0xff;
        value |= (bytes[start + 1] << 8) & 0xff00;
        
        return value;
    }
    
    protected static int bytesToInteger(byte[] bytes, int start) {
        int value = 0;
        
        // Little-endian, so the bytes 36 04 00 00 give 0x436 = 1078.
        value |= (bytes[start]) & 0xff;
        value |= (bytes[start + 1] << 8) & 0xff00;
        value |= (bytes[start + 2] << 16) & 0xff0000;
        value |= (bytes[start + 3] << 24) & 0xff000000;
        
        return value;
    }
    
    protected static void shortToBytes(short value, byte[] bytes, int start) {
        // Writes the low byte first, the layout bytesToShort reads.
        bytes[start] = (byte)(value & 0xff);
        bytes[start + 1] = (byte)((value >> 8) & 0xff);
    }
    
    protected static void integerToBytes(int value, byte[] bytes, int start) {
        // Writes the four bytes lowest first, the layout bytesToInteger reads.
        bytes[start] = (byte)(value & 0xff);
        bytes[start + 1] = (byte)((value >> 8) & 0xff);
        bytes[start + 2] = (byte)((value >> 16) & 0xff);
        bytes[start + 3] = (byte)((value >> 24) & 0xff);
    }
}
