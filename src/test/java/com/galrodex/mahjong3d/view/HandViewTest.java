/*
 * Robolectric tests cover HandView, which lays hands of tile combinations out in lines and draws
 * each tile as a bitmap. RecordingCanvas captures each drawBitmap call's top-left corner and
 * bitmap, so the layout is checked through drawing order instead of screen pixels. handView
 * measures at an exact width with an unspecified height and lays out, as a parent would, before
 * onDraw is called directly. The tests cover wrapping, the skipping of unknown codes and null
 * combos, the hand and style surviving a parcel, and a separate sheet for each tile style.
 */
package com.galrodex.mahjong3d.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import com.sebbia.utils.DIPConvertor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class HandViewTest {

    /** Records where each tile lands and which crop it is. */
    private static class RecordingCanvas extends Canvas {
        /**
         * Corners are truncated to ints; entry i matches tiles entry i.
         */
        final List<int[]> positions = new ArrayList<>();
        final List<Bitmap> tiles = new ArrayList<>();

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            positions.add(new int[]{(int) left, (int) top});
            tiles.add(bitmap);
        }
    }

    /**
     * Three combos of 3, 3 and 2 tiles, so 8 tiles in all.
     */
    private static final String[][] HAND = {{"B1", "B2", "B3"}, {"C1", "C2", "C3"}, {"D1", "D2"}};

    private HandView handView(String[][] hand, int width) {
        HandView view = new HandView(RuntimeEnvironment.getApplication());
        view.setHand(hand);
        // The height is left unspecified, so the view chooses it from its number of lines.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private RecordingCanvas draw(HandView view) {
        RecordingCanvas canvas = new RecordingCanvas();
        view.onDraw(canvas);
        return canvas;
    }

    @Test
    public void combosShareALineWhenTheyFitAndWrapWhenNot() {
        HandView probe = new HandView(RuntimeEnvironment.getApplication());
        // The width of one tile, read from an unmeasured probe.
        int tile = probe.getCombinationWidth(1);
        int comboPadding = DIPConvertor.dptopx(24);
        // Three combos' widths plus two 24dp gaps between them, the exact width for one line.
        int fits = probe.getCombinationWidth(3) * 2 + probe.getCombinationWidth(2) + 2 * comboPadding;

        HandView oneLine = handView(HAND, fits);
        RecordingCanvas canvas = draw(oneLine);
        assertEquals(8, canvas.positions.size());
        int[] last = canvas.positions.get(7);
        assertEquals(0, last[1]);
        // The last tile ends at the right edge: x = fits − one tile width.
        assertEquals(fits - tile, last[0]);

        // One pixel narrower forces a wrap and doubles the height.
        HandView wrapped = handView(HAND, fits - 1);
        assertEquals(2 * oneLine.getMeasuredHeight(), wrapped.getMeasuredHeight());
        canvas = draw(wrapped);
        // The third combo moves whole to the start of the second line.
        assertEquals(0, canvas.positions.get(6)[0]);
        // The second line starts at y equal to one line's height, while tile 5, the end of the
        // second combo, stays on the first line.
        assertEquals(oneLine.getMeasuredHeight(), canvas.positions.get(6)[1]);
        assertEquals(0, canvas.positions.get(5)[1]);
    }

    @Test
    public void unknownTileCodesAndMissingCombosTakeNoRoom() {
        // "XX" and null codes draw nothing and the null combo adds nothing, so only B1 and B2 are
        // drawn, with B2 one tile width from the start.
        RecordingCanvas canvas = draw(handView(new String[][]{{"B1", "XX", null, "B2"}, null}, 1000));
        assertEquals(2, canvas.positions.size());
        assertEquals(new HandView(RuntimeEnvironment.getApplication()).getCombinationWidth(1), canvas.positions.get(1)[0]);
    }

    @Test
    public void handAndStyleSurviveSaveAndRestore() {
        HandView view = handView(HAND, 1000);
        view.setTileStyle(HandView.TileStyle.CLASSIC_HINT);
        // saveHierarchyState stores state only for views with an id, and restore matches by that
        // id.
        view.setId(1);
        SparseArray<Parcelable> state = new SparseArray<>();
        view.saveHierarchyState(state);

        // Through a parcel, as the system keeps it.
        Bundle bundle = new Bundle();
        bundle.putSparseParcelableArray("state", state);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // Lets the bundle unmarshal the view's own saved-state class.
        restored.setClassLoader(HandView.class.getClassLoader());
        parcel.recycle();

        // Starts with no hand, so everything it draws comes from the restored state.
        HandView other = handView(null, 1000);
        other.setId(1);
        other.restoreHierarchyState(restored.<Parcelable>getSparseParcelableArray("state"));
        other.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        other.layout(0, 0, other.getMeasuredWidth(), other.getMeasuredHeight());

        assertEquals(HandView.TileStyle.CLASSIC_HINT, other.getTileStyle());
        RecordingCanvas before = draw(view);
        RecordingCanvas after = draw(other);
        assertEquals(8, after.positions.size());
        for (int i = 0; i < 8; i++) {
            assertEquals(before.positions.get(i)[0], after.positions.get(i)[0]);
            // Pixel (1,1) compares the bitmaps' content, because the restored view holds its own
            // bitmap objects.
            assertEquals(before.tiles.get(i).getPixel(1, 1), after.tiles.get(i).getPixel(1, 1));
        }
    }

    @Test
    public void eachTileStyleLoadsItsOwnSheet() {
        HandView view = handView(new String[][]{{"B1"}}, 1000);
        List<Integer> corners = new ArrayList<>();
        for (HandView.TileStyle style : HandView.TileStyle.values()) {
            view.setTileStyle(style);
            // The corner of the single tile must be non-zero and differ from every earlier style's
            // corner.
            int corner = draw(view).tiles.get(0).getPixel(1, 1);
            assertNotEquals(style.name(), 0, corner);
            for (int other : corners) {
                assertNotEquals(style.name(), other, corner);
            }
            corners.add(corner);
        }
    }
}
