/*
 * Provides a fixed table of the printer models that can be chosen. Each entry carries its display
 * title, the command emulation to build for, port settings, cash drawer open-status polarity and
 * printable width in dots. Callers name a model by its position in the table and read each
 * property through a matching static getter.
 */
package com.torrovik.manager.printing.star;

import com.starmicronics.starioextension.StarIoExt;

/**
 * The printer models offered when choosing a printer, with what each needs: emulation, port
 * settings, cash drawer open status polarity and printable width in dots.
 */
public class ModelCapability {
    /**
     * One row of the table; its fields are fixed at construction.
     */
    private static class Model {
        final String title;
        final StarIoExt.Emulation emulation;
        final String portSettings;
        /**
         * The drawer status value that means open; the two EscPosMobile models use false.
         */
        final boolean drawerOpenStatus;
        /**
         * Printable width in dots. For example, the mC-Print2 gives 384 and the TSP800II gives
         * 832.
         */
        final int imageWidth;

        Model(String title, StarIoExt.Emulation emulation, String portSettings, boolean drawerOpenStatus, int imageWidth) {
            this.title = title;
            this.emulation = emulation;
            this.portSettings = portSettings;
            this.drawerOpenStatus = drawerOpenStatus;
            this.imageWidth = imageWidth;
        }
    }

    /**
     * The index a caller passes is a position in this array, so reordering or inserting entries
     * changes which model an existing index means.
     */
    private static final Model[] MODELS = {
            new Model("mC-Print3", StarIoExt.Emulation.StarPRNT, "", true, 576),
            new Model("mC-Print2", StarIoExt.Emulation.StarPRNT, "", true, 384),
            new Model("mPOP", StarIoExt.Emulation.StarPRNT, "", true, 384),
            new Model("TSP100", StarIoExt.Emulation.StarGraphic, "", true, 576),
            new Model("TSP650II", StarIoExt.Emulation.StarLine, "", true, 576),
            new Model("TSP700II", StarIoExt.Emulation.StarLine, "", true, 576),
            new Model("TSP800II", StarIoExt.Emulation.StarLine, "", true, 832),
            new Model("SM-S210i", StarIoExt.Emulation.EscPosMobile, "mini", false, 384),
            new Model("SM-T300i", StarIoExt.Emulation.EscPosMobile, "mini", false, 576),
            new Model("BSC10", StarIoExt.Emulation.EscPos, "escpos", true, 512),
    };

    /**
     * Returns 10 here; valid model indexes are 0 through 9.
     */
    public static Integer getModelCount() {
        return MODELS.length;
    }

    public static String getModelTitle(int model) {
        // An index outside the table throws ArrayIndexOutOfBoundsException; the other getters
        // behave the same way.
        return MODELS[model].title;
    }

    public static StarIoExt.Emulation getEmulation(int model) {
        return MODELS[model].emulation;
    }

    public static String getPortSettings(int model) {
        return MODELS[model].portSettings;
    }

    public static boolean getDrawerOpenStatus(int model) {
        return MODELS[model].drawerOpenStatus;
    }

    public static Integer getImageWidth(int model) {
        return MODELS[model].imageWidth;
    }
}
