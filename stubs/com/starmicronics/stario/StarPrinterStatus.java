// Stand-in for the Star Micronics StarIO SDK (com.starmicronics.stario), which no registry serves.
package com.starmicronics.stario;

public class StarPrinterStatus {
    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
    /** Bytes in the status reply; 0 when the printer did not answer. */
    public int rawLength;
}
