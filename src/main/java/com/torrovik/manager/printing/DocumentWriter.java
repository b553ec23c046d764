/*
 * Lays out receipt-style documents from top to bottom. Callers append text rows, two-column rows,
 * rules, gaps and QR codes in reading order, and the concrete writer decides how each one renders.
 * The base class routes the font-less overloads to Medium, and its rules, gaps and QR codes do
 * nothing unless a subclass overrides them. ImageWriter paints each item into a bitmap at one
 * vertical cursor that every call advances, growing the bitmap when needed, so output order is
 * call order. getImage is called last to get the finished picture.
 */
package com.torrovik.manager.printing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.torrovik.manager.QRCodeUtils;

import java.util.HashMap;

public abstract class DocumentWriter {

    /**
     * Each size has a plain and a bold member. ImageWriter maps Small, Medium, Large and Super to
     * text sizes 20, 25, 30 and 50, and the Bold members use the bold default typeface at the same
     * size.
     */
    public enum Font {
        Small,
        Medium,
        Large,
        Super,
        BoldSmall,
        BoldMedium,
        BoldLarge,
        BoldSuper,
    }

    /**
     * Chooses where a two-column row splits and which way each side hugs. In ImageWriter,
     * InnerCenter and both Leaning kinds push the texts toward the split, OuterCenter pushes them
     * to the page edges, and the Leaning kinds move the split to 30% or 70% of the width.
     */
    public enum Alignment {
        LeaningLeft,
        InnerCenter,
        OuterCenter,
        LeaningRight
    }

    /**
     * ImageWriter draws one full-width row per call and calls length() on the text, so the text
     * must not be null there.
     */
    public abstract void addLeftText(String text, Font font);
    public abstract void addRightText(String text, Font font);
    public abstract void addCenteredText(String text, Font font);
    public void addLeftText(String text) { addLeftText(text, Font.Medium); };
    public void addRightText(String text) { addRightText(text, Font.Medium); };
    public void addCenteredText(String text) { addCenteredText(text, Font.Medium); };

    /**
     * These defaults are no-ops, so a writer without rules, gaps or QR codes skips them without
     * error.
     */
    public void addThinLine() {}
    public void addThickLine() {}
    public void addMediumSpace() {}
    public void addLargeSpace() {}
    public void addSmallSpace() {}
    public void addQRCodeWithString(String code) {}

    /**
     * In ImageWriter either side may be null, and only the other side is drawn.
     */
    public abstract void addLeftRightText(String leftText, Font leftFont, String rightText, Font rightFont, Alignment alignment);
    public void addLeftRightText(String leftText, String rightText, Alignment alignment) {
        addLeftRightText(leftText, Font.Medium, rightText, Font.Medium, alignment);
    };

    // MARK: ImageWriter
    public static class ImageWriter extends DocumentWriter {
        /**
         * Pixel width of the page, fixed for the writer's lifetime. It is used both as the bitmap
         * width and as the QR code's side.
         */
        private int width;
        /**
         * Gap in pixels added under every text row.
         */
        private static final int TEXT_LINE_PADDING = 5;
        /**
         * Gives each Font one TextPaint, built on first use by paintForFont and shared by every
         * later call.
         */
        private HashMap<DocumentWriter.Font, TextPaint> fontMap = new HashMap<>();

        /**
         * ensureHeight replaces this bitmap rather than resizing it, and swaps canvas along with
         * it so drawing lands on the current bitmap.
         */
        private Bitmap bitmap;
        private Canvas canvas;
        private static final String TAG = "Torrovik::" + DocumentWriter.ImageWriter.class.getSimpleName();

        // the current height we are at in the drawn image
        private int currentY;


        /**
         * Draws with the black Large paint across the full width. ensureHeight first covers the 10
         * rows below the cursor that the line can touch, and the cursor then moves down 20.
         */
        @Override
        public void addThickLine() {
            ensureHeight(currentY + 10);
            canvas.drawLine(0, currentY+5, width, currentY + 9, paintForFont(Font.Large));

            currentY += 20;
        }

        /**
         * Same pattern as the thick line: it covers 8 rows and then advances 15.
         */
        @Override
        public void addThinLine() {
            ensureHeight(currentY + 8);
            canvas.drawLine(0, currentY+5, width, currentY + 7, paintForFont(Font.Large));

            currentY += 15;
        }

        /**
         * Gaps only move the cursor and never grow the bitmap; the next draw or getImage grows it.
         */
        @Override
        public void addSmallSpace() {
            currentY += 15;
        }

        @Override
        public void addMediumSpace() {
            currentY += 30;
        }

        @Override
        public void addLargeSpace() {
            currentY += 80;
        }

        /**
         * Returns the cached paint when there is one. Otherwise it builds a black paint, sets its
         * size and weight for the font, and caches it.
         */
        private TextPaint paintForFont(Font font) {
            if(fontMap.get(font) != null) return fontMap.get(font);

            TextPaint paint = new TextPaint();
            paint.setColor(Color.rgb(0, 0, 0));

            if(font == Font.Small || font == Font.BoldSmall) {
                paint.setTextSize(20);
                if(font == Font.BoldSmall) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                }
            } else if(font == Font.Medium || font == Font.BoldMedium) {
                paint.setTextSize(25);
                if(font == Font.BoldMedium) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                }
            } else if(font == Font.Large || font == Font.BoldLarge) {
                paint.setTextSize(30);
                if(font == Font.BoldLarge) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                }
            } else if(font == Font.Super || font == Font.BoldSuper) {
                paint.setTextSize(50);
                if(font == Font.BoldSuper) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                }
            }

            fontMap.put(font, paint);

            return paint;
        }

        /**
         * Wraps the text to the area's width with single line spacing, so long text runs onto
         * further lines below area.top. Only the area's left, top and width are used. The result
         * is the full wrapped height, which the callers use to advance the cursor.
         */
        private int drawTextInRect(String text, Paint paint, Rect textBounds, Rect area, Layout.Alignment alignment) {
            TextPaint textPaint = new TextPaint(paint);
            StaticLayout textLayout = new StaticLayout(text, textPaint, area.width(), alignment, 1, 0, false);
            // Must run before save and translate, because growing swaps in a new canvas; drawing
            // on the old one would be lost.
            ensureHeight(area.top + textLayout.getHeight());

            canvas.save();
            canvas.translate(area.left, area.top);
            textLayout.draw(canvas);
            canvas.restore();

            return textLayout.getHeight();
        }

        /**
         * The document is drawn into a bitmap that grows (ensureHeight) to the height the content
         * needs, and getImage crops it to the height used. A null width fails on unboxing.
         */
        public ImageWriter(Integer width) {
            // The first 1000 rows are allocated up front. The cursor starts 30 pixels down, so an
            // empty document still crops to a 30-row image.
            this.width = width;
            this.bitmap = Bitmap.createBitmap(width, 1000, Bitmap.Config.ARGB_8888);

            this.canvas = new Canvas(bitmap);
            this.currentY = 30;
        }

        /**
         * Defaults to a 100-pixel-wide page.
         */
        public ImageWriter() {
            this(100);
        }

        /**
         * Grows the bitmap (at least doubling it) so rows down to the given y can be drawn, keeping
         * what is already drawn.
         */
        private void ensureHeight(int height) {
            // Example with a 1000-row bitmap: a request for 1200 rows allocates 2000, and a
            // request for 2500 allocates 2500.
            if (height <= bitmap.getHeight()) return;
            Bitmap grown = Bitmap.createBitmap(width, Math.max(height, bitmap.getHeight() * 2), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(grown);
            // The old pixels are copied to the top before the old bitmap is recycled, since it
            // cannot be drawn from afterwards.
            canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap.recycle();
            bitmap = grown;
        }

        /**
         * The area's height comes from the measured text bounds, but the cursor advances by the
         * laid-out height plus padding, so wrapped text moves the cursor past all its lines.
         */
        @Override
        public void addCenteredText(String text, Font font) {
            Rect textBounds = new Rect();
            Paint font_paint = paintForFont(font);
            font_paint.getTextBounds(text, 0, text.length(), textBounds);

            Rect area = new Rect(0, currentY, width, currentY + textBounds.height());
            int textHeight = drawTextInRect(text, font_paint, textBounds, area, Layout.Alignment.ALIGN_CENTER);

            currentY += textHeight + TEXT_LINE_PADDING;
        }

        @Override
        public void addLeftText(String text, Font font) {
            Rect text_bounds = new Rect();
            Paint font_paint = paintForFont(font);

            font_paint.getTextBounds(text, 0, text.length(), text_bounds);
            Rect area = new Rect(0, currentY, width, currentY + text_bounds.height());

            int textHeight = drawTextInRect(text, font_paint, text_bounds, area, Layout.Alignment.ALIGN_NORMAL);

            currentY += textHeight + TEXT_LINE_PADDING;
        }

        /**
         * ALIGN_OPPOSITE sets each line against the right edge for left-to-right text.
         */
        @Override
        public void addRightText(String text, Font font) {
            Rect text_bounds = new Rect();
            Paint font_paint = paintForFont(font);

            font_paint.getTextBounds(text, 0, text.length(), text_bounds);
            Rect area = new Rect(0, currentY, width, currentY + text_bounds.height());

            int textHeight = drawTextInRect(text, font_paint, text_bounds, area, Layout.Alignment.ALIGN_OPPOSITE);

            currentY += textHeight + TEXT_LINE_PADDING;
        }

        @Override
        public void addLeftRightText(String leftText, Font leftFont, String rightText, Font rightFont, Alignment alignment) {
            // A height stays 0 for a null side or an unmatched alignment, so a row with nothing
            // drawn still advances by the padding.
            int leftTextHeight, rightTextHeight, textHeight;
            leftTextHeight = rightTextHeight = textHeight = 0;


            // Example for width 400: the left text fills 0..190 aligned to its right edge, and the
            // right text fills 210..380 aligned to its left edge. This leaves a 20-pixel gutter at
            // the centre.
            if(alignment == Alignment.InnerCenter) {
                // handle left text
                if (leftText != null) {
                    Rect text_bounds = new Rect();
                    Paint font_paint = paintForFont(leftFont);

                    font_paint.getTextBounds(leftText, 0, leftText.length(), text_bounds);
                    Rect area = new Rect(0, currentY, width/2 - 10, currentY + text_bounds.height());

                    leftTextHeight = drawTextInRect(leftText, font_paint, text_bounds, area, Layout.Alignment.ALIGN_OPPOSITE);
                }

                // handle right text
                if (rightText != null) {
                    Rect text_bounds = new Rect();
                    Paint font_paint = paintForFont(rightFont);

                    font_paint.getTextBounds(rightText, 0, rightText.length(), text_bounds);

                    int middle = width/2;
                    int padding = 10;
                    // Here and in both Leaning cases, the right column stops 20 pixels short of
                    // the page edge.
                    Rect area = new Rect(middle + padding, currentY, width - (2*padding), currentY + text_bounds.height());
                    rightTextHeight = drawTextInRect(rightText, font_paint, text_bounds, area, Layout.Alignment.ALIGN_NORMAL);
                }
            } else if(alignment == Alignment.LeaningLeft) {
                // handle left text
                if (leftText != null) {
                    // Example for width 400: the split is at 120, the left text fills 0..110 and
                    // the right text fills 130..380.
                    Rect text_bounds = new Rect();
                    Paint font_paint = paintForFont(leftFont);

                    font_paint.getTextBounds(leftText, 0, leftText.length(), text_bounds);
                    Rect area = new Rect(0, currentY, (int)(width * 0.3f) - 10, currentY + text_bounds.height());

                    leftTextHeight = drawTextInRect(leftText, font_paint, text_bounds, area, Layout.Alignment.ALIGN_OPPOSITE);
                }

                // handle right text
                if (rightText != null) {
                    Rect text_bounds = new Rect();
                    Paint font_paint = paintForFont(rightFont);

                    font_paint.getTextBounds(rightText, 0, rightText.length(), text_bounds);

                    int middle = (int)(width * 0.3f);
                    int padding = 10;
                    Rect area = new Rect(middle + padding, currentY, width - (2*padding), currentY + text_bounds.height());
                    rightTextHeight = drawTextInRect(rightText, font_paint, text_bounds, area, Layout.Alignment.ALIGN_NORMAL);
                }
            } else if(alignment == Alignment.LeaningRight) {
                // handle left text
                if (leftText != null) {
                    // Example for width 400: the split is at 280, the left text fills 0..270 and
                    // the right text fills 290..380.
                    Rect text_bounds = new Rect();
                    Paint font_paint = paintForFont(leftFont);

                    font_paint.getTextBounds(leftText, 0, leftText.length(), text_bounds);
                    Rect area = new Rect(0, currentY, (int)(width * 0.7f) - 10, currentY + text_bounds.height());

                    leftTextHeight = drawTextInRect(leftText, font_paint, text_bounds, area, Layout.Alignment.ALIGN_OPPOSITE);
                }

                // handle right text
                if (rightText != null) {
                    Rect text_bounds = new Rect();
                    Paint font_paint = paintForFont(rightFont);

                    font_paint.getTextBounds(rightText, 0, rightText.length(), text_bounds);

                    int middle = (int)(width * 0.7f);
                    int padding = 10;
                    Rect area = new Rect(middle + padding, currentY, width - (2*padding), currentY + text_bounds.height());
                    rightTextHeight = drawTextInRect(rightText, font_paint, text_bounds, area, Layout.Alignment.ALIGN_NORMAL);
                }
            } else if(alignment == Alignment.OuterCenter) {
                // handle left text
                if (leftText != null) {
                    // Both sides face outward: the left text starts at x 0, and the right text
                    // ends flush with the full width.
                    Rect text_bounds = new Rect();
                    Paint font_paint = paintForFont(leftFont);

                    font_paint.getTextBounds(leftText, 0, leftText.length(), text_bounds);
                    Rect area = new Rect(0, currentY, width/2 - 10, currentY + text_bounds.height());

                    leftTextHeight = drawTextInRect(leftText, font_paint, text_bounds, area, Layout.Alignment.ALIGN_NORMAL);
                }

                // handle right text
                if (rightText != null) {
                    Rect text_bounds = new Rect();
                    Paint font_paint = paintForFont(rightFont);

                    font_paint.getTextBounds(rightText, 0, rightText.length(), text_bounds);

                    int middle = width/2;
                    int padding = 10;
                    Rect area = new Rect(middle + padding, currentY, width, currentY + text_bounds.height());
                    rightTextHeight = drawTextInRect(rightText, font_paint, text_bounds, area, Layout.Alignment.ALIGN_OPPOSITE);
                }
            }

            // Both columns start at the same y, so the row is as tall as its taller wrapped side.
            textHeight = Math.max(Math.max(leftTextHeight, rightTextHeight), 0);
            currentY += textHeight + TEXT_LINE_PADDING;
        }

        @Override
        public void addQRCodeWithString(String code) {
            // The code is drawn as a width-by-width square starting at x 0. Any exception is
            // logged, and the cursor is then left unchanged.
            try {
                int qr_size = width;
                Bitmap qrcode = QRCodeUtils.encodeAsBitmap(code, qr_size, qr_size);

                ensureHeight(currentY + qr_size);
                canvas.drawBitmap(qrcode, 0, currentY, null);

                currentY += width + 2;
            } catch(Exception e) {
                Log.d(TAG, "error qr: " + e);
            }
        }

        /**
         * Crops to the height used so far.
         */
        public Bitmap getImage() {
            // Gaps can move the cursor past the bitmap's bottom without growing it, so growing
            // here keeps the crop rectangle inside the bitmap.
            ensureHeight(currentY);
            return Bitmap.createBitmap(bitmap, 0, 0, width, currentY);
        }
    }
}
