// Stand-in for the Star Micronics StarIO Extension SDK (com.starmicronics.starioextension), which no
// registry serves.
package com.starmicronics.starioextension;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/** Builds the same raster commands for every emulation: ESC @, GS v 0 images (1 bit per dot, dark = printed), GS V cut, ESC p drawer pulse. */
class RasterCommandBuilder implements ICommandBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Override public void beginDocument() {
        out.write(0x1b); out.write(0x40);
    }

    @Override public void appendBitmap(Bitmap image, boolean diffusion) {
        int width = image.getWidth(), height = image.getHeight(), bytesPerRow = (width + 7) / 8;
        int[] row = new int[width];
        out.write(0x1d); out.write(0x76); out.write(0x30); out.write(0);
        out.write(bytesPerRow & 0xff); out.write(bytesPerRow >> 8 & 0xff);
        out.write(height & 0xff); out.write(height >> 8 & 0xff);
        float error = 0;
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int b = 0; b < bytesPerRow; b++) {
                int bits = 0;
                for (int x = b * 8; x < b * 8 + 8 && x < width; x++) {
                    int c = row[x];
                    // A transparent dot is paper; otherwise its luminance decides, spreading the
                    // rounding error to the next dot when diffusion is asked for.
                    float level = Color.alpha(c) < 128 ? 255 : 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
                    if (diffusion) level += error;
                    boolean dark = level < 128;
                    if (diffusion) error = level - (dark ? 0 : 255);
                    if (dark) bits |= 0x80 >> (x - b * 8);
                }
                out.write(bits);
            }
        }
    }

    @Override public void appendCutPaper(CutPaperAction action) {
        boolean partial = action == CutPaperAction.PartialCut || action == CutPaperAction.PartialCutWithFeed;
        boolean feed = action == CutPaperAction.FullCutWithFeed || action == CutPaperAction.PartialCutWithFeed;
        out.write(0x1d); out.write(0x56); out.write((partial ? 1 : 0) + (feed ? 65 : 0)); out.write(feed ? 3 : 0);
    }

    @Override public void appendPeripheral(PeripheralChannel channel) {
        out.write(0x1b); out.write(0x70); out.write(channel == PeripheralChannel.No1 ? 0 : 1); out.write(25); out.write(250);
    }

    @Override public void endDocument() {
    }

    @Override public byte[] getCommands() {
        return out.toByteArray();
    }
}
