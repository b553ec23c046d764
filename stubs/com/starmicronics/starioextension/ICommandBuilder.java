// Stand-in for the Star Micronics StarIO Extension SDK (com.starmicronics.starioextension), which no
// registry serves.
package com.starmicronics.starioextension;

import android.graphics.Bitmap;

public interface ICommandBuilder {
    enum CutPaperAction { FullCut, PartialCut, FullCutWithFeed, PartialCutWithFeed }
    enum PeripheralChannel { No1, No2 }

    void beginDocument();
    void appendBitmap(Bitmap image, boolean diffusion);
    void appendCutPaper(CutPaperAction action);
    void appendPeripheral(PeripheralChannel channel);
    void endDocument();
    byte[] getCommands();
}
