package com.dalvonix;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.ManifestFactory;
import org.robolectric.internal.ManifestIdentifier;

/**
 * Runs a test class on the app whose package holds it (com.dalvonix.illusionpics or
 * com.dalvonix.abstracthzwallpapers), or on the app that the system property "app" names:
 * its manifest, res/ and the apk that aapt made, so that both apps run in one JVM.
 */
public class AppTestRunner extends RobolectricTestRunner {
	private static final String[] APPS = { "illusionpics", "abstracthzwallpapers" };

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	static String appOf(Class<?> testClass) {
		for (String app : APPS) {
			if (testClass.getName().startsWith("com.dalvonix." + app + ".")) {
				return app;
			}
		}
		return System.getProperty("app");
	}

	@Override
	protected ManifestFactory getManifestFactory(Config config) {
		String app = appOf(getTestClass().getJavaClass());
		Path dir = Paths.get("src/main/apps", app);
		return c -> new ManifestIdentifier("com.dalvonix." + app, dir.resolve("AndroidManifest.xml"),
				dir.resolve("res"), dir.resolve("assets"), Collections.emptyList(),
				Paths.get("target/apks", app + ".ap_"));
	}
}
