package com.beldenix.ereader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.beldenix.ereader.services.IsTimeToReadNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Does Android's part of a start under Robolectric: launcher activity, then the activity it starts. */
public final class AppRunner
{
	/**
	 * MainActivity of the last start; newProcess tears it down.
	 */
	public static ActivityController<? extends Activity> mainController;

	/** Starts the app as a tap on its icon does, or as another app's VIEW intent for bookPath; returns MainActivity. */
	public static FragmentActivity start(String bookPath) throws Exception
	{
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if(bookPath != null){
			// A file URI VIEW intent aimed at the launcher activity.
			launch = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(bookPath))).setComponent(launch.getComponent());
		}
		while(shadowOf(app).getNextStartedActivity() != null);
		// the reminder service answers MainActivity's bindService with its Messenger, as Android hands it on
		Intent bind = new Intent(app, IsTimeToReadNotification.class);
		IBinder binder = Robolectric.buildService(IsTimeToReadNotification.class, bind).create().get().onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
		ActivityController<? extends Activity> splash = build(launch);
		// The splash must start the next activity within 20 s, or waitFor throws.
		Intent next = waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 20000) ? shadowOf(app).getNextStartedActivity() : null;
		// The splash is torn down before MainActivity is built.
		splash.pause().stop().destroy();
		mainController = build(next);
		FragmentActivity main = (FragmentActivity)mainController.get();
		waitFor(() -> Global.currentFragment != null && Global.currentFragment.isResumed(), 20000);
		idle();
		return main;
	}

	/** A start in a new process: the app's classes get their statics as their static initializers leave them; its files stay. */
	public static void newProcess() throws Exception
	{
		settle();   // what the last process had running or queued
		// Only a controller of the current test's application that is not yet destroyed is torn
		// down.
		if(mainController != null && mainController.get().getApplication() == RuntimeEnvironment.getApplication() && !mainController.get().isDestroyed()){
			mainController.pause().stop().destroy();
			settle();
		}
		mainController = null;
		// Class names come from the relative path: "a/b/C.java" gives "a.b.C". Classes are looked
		// up without being initialized. Classes outside these roots keep their statics.
		for(String root : new String[]{"src/main/java", "stubs"}){
			try(Stream<Path> sources = Files.walk(Paths.get(root))){
				for(Path source : (Iterable<Path>)sources.filter(p -> p.toString().endsWith(".java"))::iterator){
					String name = Paths.get(root).relativize(source).toString().replace(File.separatorChar, '.');
					reinitialize(Class.forName(name.substring(0, name.length() - 5), false, AppRunner.class.getClassLoader()));
				}
			}
		}
	}

	/** Runs the main looper until the app's background threads have ended (10 s at most): they post their results to it. */
	private static void settle() throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		do{
			idle();
			Thread.sleep(10);
		}while(appThreadRunning() && System.currentTimeMillis() < end);
		idle();
	}

	private static boolean appThreadRunning()
	{
		for(Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()){
			String stack = Arrays.toString(thread.getValue());
			if(thread.getKey() != Thread.currentThread() && (stack.contains("com.beldenix.") || stack.contains("eLibrary."))
					&& !stack.contains("DropboxChangeWatcher")){
				return true;
			}
		}
		return false;
	}

	/** Copies into c's static fields what its static initializer gives in a copy of c loaded anew. */
	private static void reinitialize(Class<?> c) throws Exception
	{
		Class<?> fresh = null;
		for(Field field : c.getDeclaredFields()){
			// Static finals keep their objects, along with any state put in them.
			if(Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())){
				if(fresh == null){
					// The fresh copy's initializer really runs. Its effects on other classes land
					// in the loaded ones, since those are shared.
					fresh = new FreshCopy().of(c);
				}
				Field initial = fresh.getDeclaredField(field.getName());
				initial.setAccessible(true);
				field.setAccessible(true);
				// The values themselves are copied, so objects the fresh initializer made are now
				// shared with the loaded class.
				field.set(null, initial.get(null));
			}
		}
		// Nested classes have no .java file of their own, so the walk can't reach them.
		for(Class<?> nested : c.getDeclaredClasses()){
			reinitialize(nested);
		}
	}

	/** Loads one class again from its bytes, beside the loaded one; every other class is the loaded one. */
	private static final class FreshCopy extends ClassLoader
	{
		FreshCopy()
		{
			super(AppRunner.class.getClassLoader());
		}

		Class<?> of(Class<?> c) throws Exception
		{
			// Defined in this loader, so the copy is a separate class. Classes it refers to
			// resolve through the parent.
			try(InputStream in = getParent().getResourceAsStream(c.getName().replace('.', '/') + ".class")){
				byte[] bytes = in.readAllBytes();
				return Class.forName(defineClass(c.getName(), bytes, 0, bytes.length).getName(), true, this);
			}
		}
	}

	static ActivityController<? extends Activity> build(Intent intent) throws ClassNotFoundException
	{
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background threads post their results to it. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while(true){
			// the app's clock moves as time passes, so delayed posts come due
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if(condition.getAsBoolean()){
				return true;
			}
			// Never returns false: a timeout throws.
			if(System.currentTimeMillis() > end){
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	public static String texts(View v)
	{
		StringBuilder out = new StringBuilder();
		texts(v, out);
		return out.toString();
	}

	private static void texts(View v, StringBuilder out)
	{
		// Only shown, non-empty TextViews, depth first, one per line.
		if(v instanceof TextView && v.isShown() && ((TextView)v).getText().length() != 0){
			out.append(((TextView)v).getText()).append('\n');
		}
		if(v instanceof ViewGroup){
			ViewGroup g = (ViewGroup)v;
			for(int i = 0; i < g.getChildCount(); i++){
				texts(g.getChildAt(i), out);
			}
		}
	}

	public static File screenshot(Activity a, File png) throws IOException
	{
		View decor = a.getWindow().getDecorView();
		// The decor view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		try(OutputStream out = new FileOutputStream(png)){
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
