package cloud.torviria.hassansaleh;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the list screen as the launcher would, with Host in the system's part and
 * the feed served from 127.0.0.1, prints what the screen shows and saves a picture of it to
 * target/. Run it with mvn -B test -Dtest=LaunchApp; surefire does not pick it up by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Host.setUp();
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Podcast27463 screen = Robolectric.buildActivity(Podcast27463.class, launcher).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        Host.settle();
        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        System.out.println("Screen: " + screen.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + (i + 1) + ": " + rowText(list.getChildAt(i)));
        }
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/podcast27463.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    static String rowText(View row) {
        TextView title = (TextView) row.findViewById(R.id.episode_title);
        TextView status = (TextView) row.findViewById(R.id.episode_status);
        return title.getText() + (status.getText().length() > 0 ? "  [" + status.getText() + "]" : "");
    }
}
