/*
 * Service counterpart of the activity base, without theme handling. On creation it checks for the
 * ext file under the private exts directory. If the file exists, it builds an AssetManager for
 * that path through reflection and Resources over it, and getAssets and getResources then return
 * them. Otherwise the service's own assets and resources are used.
 */
package jp.co.galsalia.nv_vpn_sdk.extension;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Method;

public abstract class ExtServiceBase extends Service {
	private static boolean hasBaseApp(Application app) {
		return true;
	}

	private static boolean hasBaseApp(Service owner) {
		return true;
	}

	private AssetManager	assetManager;
	private Resources	resource;

	@Override
	public AssetManager getAssets() {
		return assetManager == null? super.getAssets() : assetManager;
	}

	@Override
	public Resources getResources() {
		return resource == null? super.getResources() : resource;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (!hasBaseApp(this)) {
			this.assetManager = null;
			this.resource = null;

			return ;
		}

		// The lookup runs after super.onCreate, so calls to getResources before this point still
		// get the package's own resources.
		String path = getDir("exts", Context.MODE_PRIVATE).getAbsolutePath()+"/ext";
		if (new File(path).exists()) {
			try {
				assetManager = AssetManager.class.newInstance();
				Method m = assetManager.getClass().getMethod("addAssetPath", String.class);
				m.invoke(assetManager, path);
			}catch (Exception e) {
				throw new RuntimeException(e);
			}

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
