/*
 * A Robolectric test with native graphics renders each scrim-inset layout into a 100x100 bitmap
 * and reads single pixels. draw builds the layout by reflection from a Context and an
 * AttributeSet, fills it with a blue MATCH_PARENT child inside a FrameLayout, and lays the tree
 * out. It then hands the layout insets of 5, 10, 15 and 20 through fitSystemWindows before
 * drawing. With insetForeground set, red must cover only the four inset bands; without it, every
 * point checked stays blue. NATIVE mode is what makes getPixel return the drawn colours.
 */
package cloud.torviria.hassansaleh;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    /**
     * Each class needs a public (Context, AttributeSet) constructor and must declare
     * fitSystemWindows(Rect) itself, since getDeclaredMethod does not search superclasses.
     */
    private static final Class<?>[] LAYOUTS = {
            ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class};

    /** Each layout, with insetForeground red and a blue child, drawn 100x100 through a parent. */
    @Test
    public void scrimCoversOnlyTheInsetBandsOverTheChildren() throws Exception {
        // Opaque red equals Color.RED, so band pixels compare exactly.
        AttributeSet scrim = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        AttributeSet none = Robolectric.buildAttributeSet().build();
        int red = Color.RED;
        int blue = Color.BLUE;
        for (Class<?> type : LAYOUTS) {
            // left 5, top 10, right 15, bottom 20: bands x<5, y<10, x>=85, y>=80.
            Bitmap drawn = draw(type, scrim);
            String name = type.getSimpleName();
            // Each band is probed at its middle and just inside the uncovered area; e.g. the right
            // band starts at 100-15=85, so x=90 is red and x=83 blue, and the bottom band starts
            // at 100-20=80, so y=90 is red and y=78 blue.
            assertEquals(name + " top", red, drawn.getPixel(50, 5));
            assertEquals(name + " bottom", red, drawn.getPixel(50, 90));
            assertEquals(name + " left", red, drawn.getPixel(2, 50));
            assertEquals(name + " right", red, drawn.getPixel(90, 50));
            assertEquals(name + " inside top", blue, drawn.getPixel(50, 12));
            assertEquals(name + " inside left", blue, drawn.getPixel(7, 50));
            assertEquals(name + " inside right", blue, drawn.getPixel(83, 50));
            assertEquals(name + " inside bottom", blue, drawn.getPixel(50, 78));

            Bitmap plain = draw(type, none);
            // The centre point is added to the band points, so the whole child must show with no
            // scrim.
            for (int[] p : new int[][] {{50, 5}, {50, 90}, {2, 50}, {90, 50}, {50, 50}}) {
                assertEquals(name + " without scrim", blue, plain.getPixel(p[0], p[1]));
            }
        }
    }

    private static Bitmap draw(Class<?> type, AttributeSet attrs) throws Exception {
        ViewGroup layout = (ViewGroup) type.getConstructor(android.content.Context.class, AttributeSet.class)
                .newInstance(Host.app(), attrs);
        View child = new View(Host.app());
        child.setBackgroundColor(Color.BLUE);
        layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout parent = new FrameLayout(Host.app());
        parent.addView(layout);
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 100);
        // Insets are given after layout, so the band sizes come only from this Rect.
        type.getDeclaredMethod("fitSystemWindows", Rect.class).invoke(layout, new Rect(5, 10, 15, 20));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Drawing the parent draws the child first and the scrim over it, which is why the bands
        // read red and not blue.
        parent.draw(new Canvas(bitmap));
        return bitmap;
    }
}
