/*
 * Robolectric run that launches the main activity through Host and dumps what it shows. It prints
 * each row of the track list as number, title and description, then the current and total time
 * with the track title, and writes a PNG of the whole window. It asserts nothing; its output is
 * meant to be read.
 */
package com.cynelia.antidogbarking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the device would (`mvn -q test -Dtest=AppStart`), prints what the screen shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Audio545299 activity = new Host().launch().get();
		System.out.println("== " + activity.getTitle());
		ListView list = activity.findViewById(R.id.recycler);
		// Only the rows currently laid out as children are printed, not the whole playlist.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String description = ((TextView) row.findViewById(R.id.row_description)).getText().toString();
			System.out.println((i + 1) + ". " + ((TextView) row.findViewById(R.id.row_title)).getText()
					+ (description.isEmpty() ? "" : " - " + description));
		}
		System.out.println("[" + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total) + "] "
				+ text(activity, R.id.track_title));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing into a real bitmap relies on the native graphics mode set on the class. The
		// target folder must exist before the file is opened.
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/screen.png");
	}

	private static CharSequence text(Audio545299 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
