/*
 * Draws a hand of tiles as a custom Android view, cutting each tile image out of one sprite sheet.
 * Callers pass rows of string keys through setHand or setTileSet. Each key is looked up in the
 * static position table, its cell is cropped from the sheet chosen by tileStyle, and the crop is
 * cached in parsedHand. onMeasure and onDraw then lay combos out left to right, wrapping to a new
 * row when a combo no longer fits, and both read that same cache. The sheet is loaded before any
 * parse on every path that sets tileStyle, and style and hand survive view recreation through
 * SavedState.
 */
package com.galrodex.mahjong3d.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.galrodex.mahjong3d.R;
import com.sebbia.utils.DIPConvertor;

import java.util.HashMap;

public class HandView extends View {
    private static final int TILE_WIDTH_DP = 50;
    private static final int TILE_HEIGHT_DP = 65;
    /**
     * Pixel sizes used both to crop cells from the sheet and to place tiles on screen, so each
     * tile is drawn at the size it was cut.
     */
    private static final int TILE_WIDTH = DIPConvertor.dptopx(TILE_WIDTH_DP);
    private static final int TILE_HEIGHT = DIPConvertor.dptopx(TILE_HEIGHT_DP);
    private static final int TILE_PADDING_SIZE = DIPConvertor.dptopx(2);
    private static final int COMBO_PADDING_SIZE = DIPConvertor.dptopx(24);

    /**
     * Maps each tile key to the top-left pixel of its cell in the sprite sheet. It is filled once
     * in the static block and shared by all instances and all three styles. Keys absent from it
     * are skipped when a hand is parsed.
     */
    public static HashMap<String, TileStartPosition> textImageTileBinds = new HashMap<>();

    static {
        // Every offset is a whole multiple of the tile size, so a key at TILE_WIDTH * 5,
        // TILE_HEIGHT * 1 names the cell in column 5, row 1, counting from zero. The sheet's pixel
        // grid has to match these sizes for the crops to line up.
        textImageTileBinds.put("D1", new TileStartPosition(TILE_WIDTH * 5, TILE_HEIGHT * 1));
        textImageTileBinds.put("D2", new TileStartPosition(TILE_WIDTH * 5, TILE_HEIGHT * 2));
        textImageTileBinds.put("D3", new TileStartPosition(TILE_WIDTH * 5, TILE_HEIGHT * 3));
        textImageTileBinds.put("D4", new TileStartPosition(TILE_WIDTH * 5, TILE_HEIGHT * 4));
        textImageTileBinds.put("D5", new TileStartPosition(TILE_WIDTH * 6, TILE_HEIGHT * 0));
        textImageTileBinds.put("D6", new TileStartPosition(TILE_WIDTH * 6, TILE_HEIGHT * 1));
        textImageTileBinds.put("D7", new TileStartPosition(TILE_WIDTH * 6, TILE_HEIGHT * 2));
        textImageTileBinds.put("D8", new TileStartPosition(TILE_WIDTH * 6, TILE_HEIGHT * 3));
        textImageTileBinds.put("D9", new TileStartPosition(TILE_WIDTH * 6, TILE_HEIGHT * 4));

        textImageTileBinds.put("B1", new TileStartPosition(TILE_WIDTH * 3, TILE_HEIGHT * 2));
        textImageTileBinds.put("B2", new TileStartPosition(TILE_WIDTH * 3, TILE_HEIGHT * 3));
        textImageTileBinds.put("B3", new TileStartPosition(TILE_WIDTH * 3, TILE_HEIGHT * 4));
        textImageTileBinds.put("B4", new TileStartPosition(TILE_WIDTH * 4, TILE_HEIGHT * 0));
        textImageTileBinds.put("B5", new TileStartPosition(TILE_WIDTH * 4, TILE_HEIGHT * 1));
        textImageTileBinds.put("B6", new TileStartPosition(TILE_WIDTH * 4, TILE_HEIGHT * 2));
        textImageTileBinds.put("B7", new TileStartPosition(TILE_WIDTH * 4, TILE_HEIGHT * 3));
        textImageTileBinds.put("B8", new TileStartPosition(TILE_WIDTH * 4, TILE_HEIGHT * 4));
        textImageTileBinds.put("B9", new TileStartPosition(TILE_WIDTH * 5, TILE_HEIGHT * 0));

        textImageTileBinds.put("C1", new TileStartPosition(TILE_WIDTH * 1, TILE_HEIGHT * 3));
        textImageTileBinds.put("C2", new TileStartPosition(TILE_WIDTH * 1, TILE_HEIGHT * 4));
        textImageTileBinds.put("C3", new TileStartPosition(TILE_WIDTH * 2, TILE_HEIGHT * 0));
        textImageTileBinds.put("C4", new TileStartPosition(TILE_WIDTH * 2, TILE_HEIGHT * 1));
        textImageTileBinds.put("C5", new TileStartPosition(TILE_WIDTH * 2, TILE_HEIGHT * 2));
        textImageTileBinds.put("C6", new TileStartPosition(TILE_WIDTH * 2, TILE_HEIGHT * 3));
        textImageTileBinds.put("C7", new TileStartPosition(TILE_WIDTH * 2, TILE_HEIGHT * 4));
        textImageTileBinds.put("C8", new TileStartPosition(TILE_WIDTH * 3, TILE_HEIGHT * 0));
        textImageTileBinds.put("C9", new TileStartPosition(TILE_WIDTH * 3, TILE_HEIGHT * 1));

        textImageTileBinds.put("W1", new TileStartPosition(TILE_WIDTH * 7, TILE_HEIGHT * 0));
        textImageTileBinds.put("W2", new TileStartPosition(TILE_WIDTH * 7, TILE_HEIGHT * 1));
        textImageTileBinds.put("W3", new TileStartPosition(TILE_WIDTH * 7, TILE_HEIGHT * 2));
        textImageTileBinds.put("W4", new TileStartPosition(TILE_WIDTH * 7, TILE_HEIGHT * 3));

        textImageTileBinds.put("A1", new TileStartPosition(TILE_WIDTH * 8, TILE_HEIGHT * 0));
        textImageTileBinds.put("A2", new TileStartPosition(TILE_WIDTH * 8, TILE_HEIGHT * 1));
        textImageTileBinds.put("A3", new TileStartPosition(TILE_WIDTH * 8, TILE_HEIGHT * 2));

        textImageTileBinds.put("S1", new TileStartPosition(TILE_WIDTH * 0, TILE_HEIGHT * 4));
        textImageTileBinds.put("S2", new TileStartPosition(TILE_WIDTH * 1, TILE_HEIGHT * 0));
        textImageTileBinds.put("S3", new TileStartPosition(TILE_WIDTH * 1, TILE_HEIGHT * 1));
        textImageTileBinds.put("S4", new TileStartPosition(TILE_WIDTH * 1, TILE_HEIGHT * 2));

        textImageTileBinds.put("F3", new TileStartPosition(TILE_WIDTH * 0, TILE_HEIGHT * 0));
        textImageTileBinds.put("F4", new TileStartPosition(TILE_WIDTH * 0, TILE_HEIGHT * 1));
        textImageTileBinds.put("F1", new TileStartPosition(TILE_WIDTH * 0, TILE_HEIGHT * 2));
        textImageTileBinds.put("F2", new TileStartPosition(TILE_WIDTH * 0, TILE_HEIGHT * 3));

        textImageTileBinds.put("J1", new TileStartPosition(TILE_WIDTH * 7, TILE_HEIGHT * 4));
    }

    private Paint paint;

    /**
     * Sprite sheet for the current style. Every cached tile in parsedHand is cropped from it, so
     * it has to be reloaded before a reparse whenever the style changes.
     */
    private Bitmap originalBitmap; // Оригнальное изображение

    /**
     * Hand as rows of tile keys, one inner array per combo. Null combos and null keys are passed
     * over during parsing, layout and drawing.
     */
    private String[][] mHand;

    /**
     * Index used both for TileStyle.values() and for the switch in loadOriginalBitmap. The default
     * of 0 selects the first sheet.
     */
    private int tileStyle = 0;

    /**
     * Cropped tile bitmaps keyed by tile key. A key that repeats in the hand overwrites its own
     * entry, and all of its occurrences are drawn from the same bitmap.
     */
    private HashMap<String, Bitmap> parsedHand = new HashMap<>();

    /**
     * When true, onMeasure lets the width grow past the space the parent offers instead of capping
     * it.
     */
    private boolean isDialog = false;


    public HandView(Context context) {
        super(context);
        init();
        loadOriginalBitmap();
    }

    /**
     * Attributes are read before the sheet is loaded, because the tileStyle attribute decides
     * which sheet gets decoded.
     */
    public HandView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
        parseAttrs(context, attrs, 0);
        loadOriginalBitmap();
    }

    public HandView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        parseAttrs(context, attrs, defStyleAttr);
        loadOriginalBitmap();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private void parseAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // The TypedArray is recycled in finally, so it is released even if reading throws. A
        // missing tileStyle attribute leaves style 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.HandView, defStyleAttr, 0);
        try {
            tileStyle = a.getInteger(R.styleable.HandView_tileStyle, 0);
        } finally {
            a.recycle();
        }
    }


    private void loadOriginalBitmap(){
        // A value outside 0 to 2 matches no case and leaves whatever sheet was loaded before.
        switch (tileStyle){
            //modern
            case 0:
                originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.set1);
                break;
            case 1:
                originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.set2);
                break;
            case 2:
                originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.set3);
                break;
        }
    }

    public TileStyle getTileStyle(){
        // The stored int is the enum ordinal, so the order of the TileStyle constants has to stay
        // in step with the switch cases and with ints already written by SavedState.
        return TileStyle.values()[tileStyle];
    }

    /**
     * A null style is ignored. After the new sheet loads, the current hand is parsed again, so the
     * cached crops are replaced by tiles from the new sheet.
     */
    public void setTileStyle(TileStyle tileStyle){
        if (tileStyle!=null) {
            this.tileStyle = tileStyle.ordinal();

            loadOriginalBitmap();
            if (mHand != null){
                parseAndSaveHand(mHand);
            }

            invalidate();
            requestLayout();
        }
    }

    /**
     * With null, parsing is skipped and the cache keeps its entries. onMeasure then falls back to
     * default measuring and onDraw draws nothing.
     */
    public void setHand(String[][] hand){
        mHand = hand;

        if (mHand != null) {
            parseAndSaveHand(mHand);
        }

        invalidate();
        requestLayout();
    }

    public void setTileSet(String[] tileSet){
        // Wraps the array as a hand with a single combo.
        mHand = new String[][]{tileSet};
        parseAndSaveHand(mHand);
        invalidate();
        requestLayout();
    }

    private void parseAndSaveHand(String[][] handSets){
        // Null combos and keys without a table entry are skipped, so they never reach the cache
        // and are not drawn.
        for (String[] combo : handSets){
            if (combo != null) {
                for (String tileKey : combo) {
                    final TileStartPosition startPosition = textImageTileBinds.get(tileKey);

                    if (startPosition != null) {
                        // Clamp the crop rectangle into the sheet, because Bitmap.createBitmap
                        // throws when x + width or y + height runs past the source. For example,
                        // with a 130 px tile at y = 520 on a 640 px sheet, y moves back to 510.
                        // The shared start position itself stays as it is.
                        int x = startPosition.x;
                        int y = startPosition.y;
                        if ((y + TILE_HEIGHT) > originalBitmap.getHeight()) {
                            y = y - ((y + TILE_HEIGHT) - originalBitmap.getHeight());
                        }

                        if ((x + TILE_WIDTH) > originalBitmap.getWidth()) {
                            x = x - ((x + TILE_WIDTH) - originalBitmap.getWidth());
                        }

                        Bitmap tileBitmap = Bitmap.createBitmap(originalBitmap,
                                x, y, TILE_WIDTH, TILE_HEIGHT);

                        parsedHand.put(tileKey, tileBitmap);
                    }
                }
            }
        }
    }

    public void clearHand(){
        // The cache is emptied first. setHand(null) then drops the hand and requests a redraw and
        // a relayout.
        parsedHand.clear();
        setHand(null);
    }

    public boolean isDialog() {
        return isDialog;
    }

    public void setDialog(boolean dialog) {
        isDialog = dialog;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHand != null){

            // On the first measure pass these are still 0, so the sizes from the specs are used
            // instead.
            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            if (measuredWidth == 0)
                measuredWidth = widthSize;

            if (measuredHeight == 0)
                measuredHeight = heightSize;

            int lineCount = 1;
            int lineWidth = 0;

            // Width of the widest combo is the minimal width of the view
            int maxElementsInOneCombo = 0;
            // A missing combo, which parsing skips, takes no room here or in onDraw.
            for (String[] combo: mHand){
                if (combo != null && combo.length > maxElementsInOneCombo){
                    maxElementsInOneCombo = combo.length;
                }
            }

            // One padding is counted per tile. For example, with 100 px tiles, 4 px padding and a
            // widest combo of 4 tiles, minWidth starts at 4 * 100 + 4 * 4 = 416 px.
            int extraSpaceBetweenCombosWidth = maxElementsInOneCombo * TILE_PADDING_SIZE;
            int minWidth = maxElementsInOneCombo * TILE_WIDTH + extraSpaceBetweenCombosWidth;

            // Never narrower than the width measured on an earlier pass.
            minWidth = Math.max(minWidth, measuredWidth);

            // Outside a dialog, the width is capped at the size the parent offers. A dialog keeps
            // the full width even beyond it.
            if(!isDialog && minWidth > widthSize)
                minWidth = widthSize;

            // Repeats the row wrapping to count rows. A combo that would run past minWidth starts
            // a new row, and COMBO_PADDING_SIZE of gap follows every combo.
            for (String[] combo : mHand) {
                if (combo == null) {
                    continue;
                }
                int comboWidth = combo.length * (TILE_WIDTH + TILE_PADDING_SIZE);
                if (lineWidth + comboWidth > minWidth) { // Если новый набор привел к переносу на следующую строку
                    lineCount++;
                    lineWidth = 0;
                }

                for (String tileId : combo){
                    if (tileId != null && parsedHand.get(tileId) != null){
                        lineWidth += TILE_WIDTH + TILE_PADDING_SIZE;
                    }
                }

                lineWidth += COMBO_PADDING_SIZE;
            }

            // Each row takes one tile height plus one padding. Three rows of 130 px tiles with 4
            // px padding need 3 * 130 + 3 * 4 = 402 px.
            int minHeight = TILE_HEIGHT * lineCount + (lineCount * TILE_PADDING_SIZE);

            minHeight = Math.max(minHeight, measuredHeight);

            setMeasuredDimension(minWidth,
                    minHeight);
        }
        else {
            // With no hand set, View's default measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * On-screen width of comboLen tiles, including the padding after each tile. For comboLen 1,
     * this equals the step that x advances per drawn tile.
     */
    public int getCombinationWidth(int comboLen) {
        return comboLen * TILE_WIDTH + (comboLen * TILE_PADDING_SIZE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mHand != null) {

            // Top-left corner for the next tile. x grows as tiles are drawn, and rows sit
            // TILE_HEIGHT + TILE_PADDING_SIZE apart.
            int x = 0;
            int y = 0;

            for (String[] combo : mHand) {
                if (combo == null) {
                    continue;
                }

                boolean needWrapComboToNewLine = false;
                // A combo wider than the whole view is broken up tile by tile, wrapping whenever
                // the next tile would not fit. A combo that fits the view but not the rest of the
                // current row moves to a new row as a whole. For example, in a 500 px view with
                // 104 px per tile, a 3-tile combo at x = 300 needs 312 px; 612 > 500, so it starts
                // at x = 0 on the next row.
                if (getCombinationWidth(combo.length) > getWidth()) { // Если ширина больше и ее нельзя сдвинуть, то переносим по каждому элементу
                    needWrapComboToNewLine = true;
                } else if (getCombinationWidth(combo.length) + x > getWidth()) { //  Если новый набор привел к переносу на следующую строку
                    y += TILE_HEIGHT + TILE_PADDING_SIZE;
                    x = 0;
                }

                for (String tileId : combo) {
                    // Keys that were never cropped are skipped and take no room.
                    if (tileId != null && parsedHand.get(tileId) != null) {
                        if (needWrapComboToNewLine) {
                            if (getCombinationWidth(1) + x > getWidth()) {
                                y += TILE_HEIGHT + TILE_PADDING_SIZE;
                                x = 0;
                            }
                        }
                        canvas.drawBitmap(parsedHand.get(tileId), x, y, paint);
                        x += TILE_WIDTH + TILE_PADDING_SIZE;
                    }
                }
                // The gap is added after every combo, even one with no drawable tiles.
                x += COMBO_PADDING_SIZE;
            }
        }
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        // Style and hand are saved alongside View's own state so both can be rebuilt after
        // recreation.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.tileStyle = tileStyle;
        ss.mHand = mHand;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the SavedState built in onSaveInstanceState. Its super part goes back to View
        // before the fields are restored.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        tileStyle = ss.tileStyle;
        mHand = ss.mHand;

        // The sheet is reloaded before setHand, because parsing crops tiles out of originalBitmap
        // for the restored style.
        loadOriginalBitmap();

        setHand(mHand);
    }

    /**
     * Top-left pixel of a tile's cell in the sprite sheet. Instances are shared through the static
     * table and are only read.
     */
    private static class TileStartPosition {
        int x, y;
        TileStartPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * The Parcel holds, in order, the super state, tileStyle, the combo count, then one string
     * array per combo. The reading constructor has to consume the fields in exactly this order.
     */
    private static class SavedState extends BaseSavedState {
        private int tileStyle;
        private String[][] mHand;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            tileStyle = in.readInt();
            int comboCount = in.readInt();

            // A negative count means no hand was saved
            if (comboCount >= 0) {
                mHand = new String[comboCount][];
            }

            // With a negative count the loop does not run and mHand stays null. A count of 0 gives
            // an empty hand.
            for (int i=0; i<comboCount; i++){
                mHand[i] = in.createStringArray();
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(tileStyle);
            // -1 marks a null hand, so it reads back as null rather than as an empty array.
            if (mHand != null){
                dest.writeInt(mHand.length);
                for (String[] combo: mHand) {
                    dest.writeStringArray(combo);
                }
            } else {
                dest.writeInt(-1);
            }
        }

        /**
         * Lets the platform rebuild a SavedState from a Parcel through the reading constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Constant order matters: ordinals 0, 1 and 2 select set1, set2 and set3 in
     * loadOriginalBitmap.
     */
    public enum TileStyle{
        MODERN,
        CLASSIC,
        CLASSIC_HINT
    }
}
