/*
 * Activity base that loads assets and resources from a file named ext under the app's private exts
 * directory, when that file exists, in place of the package's own. onCreate builds a separate
 * AssetManager for that path through reflection and wraps it in Resources with the current display
 * metrics and configuration. getAssets and getResources return these objects, or the framework
 * ones while the fields are null. The theme methods build and return a local theme only while
 * extService is set; otherwise they defer to the stock Activity behaviour.
 */
package jp.co.galsalia.nv_vpn_sdk.extension;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.os.Bundle;

import java.io.File;
import java.lang.reflect.Method;

public abstract class ExtActivityBase extends Activity {
	private static boolean hasBaseApp(Application app) {
		return true;
	}

	private static boolean hasBaseApp(Activity owner) {
		return hasBaseApp(owner.getApplication());
	}

	private AssetManager	assetManager;
	private Resources	resource;

	private int   mThemeResource;
	private Theme mTheme;

	protected Context extService;

	@Override
	public AssetManager getAssets() {
		// The field is null before onCreate and when no ext file exists, so the framework assets
		// are used in those cases.
		return assetManager == null? super.getAssets() : assetManager;
	}

	@Override
	public Resources getResources() {
		return resource == null? super.getResources() : resource;
	}

	@Override
	public Theme getTheme() {
		if (extService == null) {
			return super.getTheme();
		}
		// setTheme has not built a local theme yet, so the framework theme is returned.
		if (mTheme == null) {
			return super.getTheme();
		}

		return mTheme;
	}

	@Override
	public void setTheme(int resid) {
		if (extService == null) {
			super.setTheme(resid);
			return;
		}

		// Rebuilds the theme only when none exists or a different resource id is requested, so
		// repeated calls with the same id keep the same Theme object.
		if (mTheme == null || mThemeResource != resid) {
			mThemeResource = resid;
			initializeTheme();
		}
	}

	private void initializeTheme() {
		// getResources() returns the ext Resources once they are loaded, so the new theme resolves
		// against them. The framework theme's attributes are copied first, and then mThemeResource
		// is applied on top as the first application.
		mTheme = getResources().newTheme();

		Theme theme = super.getTheme();
		if (theme != null) {
			mTheme.setTo(theme);
		}
		onApplyThemeResource(mTheme, mThemeResource, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!hasBaseApp(this)) {
			this.assetManager = null;
			this.resource = null;

			return ;
		}

		// Only the existence of the path is checked; the path is passed unchanged to addAssetPath.
		String path = getDir("exts", Context.MODE_PRIVATE).getAbsolutePath()+"/ext";
		if (new File(path).exists()) {
			try {
				// addAssetPath is not public API and is reached through reflection. Any failure is
				// rethrown as a RuntimeException, which aborts onCreate.
				assetManager = AssetManager.class.newInstance();
				Method m = assetManager.getClass().getMethod("addAssetPath", String.class);
				m.invoke(assetManager, path);
			}catch (Exception e) {
				throw new RuntimeException(e);
			}

			// Reuses the base display metrics and configuration so the ext resources resolve
			// density and locale qualifiers the same way as the package's own resources.
			Resources r = super.getResources();
			resource = new Resources(assetManager,
					r.getDisplayMetrics(),
					r.getConfiguration());
		}
		else {
			this.assetManager = null;
			this.resource = null;
		}

	}
}
