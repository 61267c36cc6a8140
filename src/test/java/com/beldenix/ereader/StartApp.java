/*
 * A manual tool rather than a check: it asserts nothing, so it passes whenever the start does not
 * throw. With the catalogue property set, the server starts only after the app, so only fetches
 * made after the start use it.
 */
package com.beldenix.ereader;

import android.app.Activity;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: mvn -q test -Dtest=StartApp [-Dbook=/path/book.epub] [-Dcatalogue=/folder]
 * Prints the screen shown with its visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// Without the book property, the app starts with no book to open.
		Activity main = AppRunner.start(System.getProperty("book"));
		if(System.getProperty("catalogue") != null){
			Global.app.store.url = "http://127.0.0.1:" + catalogue.CatalogueServer.start(new File(System.getProperty("catalogue")), 0).getAddress().getPort() + "/";
			System.out.println("catalogue: " + Global.app.store.url);
		}
		View decor = main.getWindow().getDecorView();
		System.out.println("activity: " + main.getClass().getName());
		System.out.println("screen: " + Global.currentFragment.getClass().getSimpleName());
		System.out.print(AppRunner.texts(decor));
		File png = AppRunner.screenshot(main, new File("target/screen.png"));
		System.out.println("wrote " + png.getAbsolutePath());
	}
}
