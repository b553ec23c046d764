// Stand-in for the Star Micronics StarIO Extension SDK (com.starmicronics.starioextension), which no
// registry serves.
package com.starmicronics.starioextension;

public class StarIoExt {
    public enum Emulation { StarPRNT, StarLine, StarGraphic, EscPos, EscPosMobile }

    public static ICommandBuilder createCommandBuilder(Emulation emulation) {
        return new RasterCommandBuilder();
    }
}
