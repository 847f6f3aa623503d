/*
 * Checks DebugLogBase's log lines and where they land, and the two lookups in SystemServices,
 * under Robolectric. Each log test reads the first log file, vpn.log.0, from the directory the
 * lines should reach. That is the internal files directory without the storage permission, and the
 * external files directory with it. When there is no external directory, it is whatever
 * getFilesDir gives.
 */
package jp.co.galsalia.nv_vpn_sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugLogBaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> lines(File dir) throws Exception {
        return Files.readAllLines(new File(dir, "vpn.log.0").toPath());
    }

    @Test
    public void linesGoToFilesDirThenToExternalFilesDirOnceWritable() throws Exception {
        DebugLogBase.init(app);
        DebugLogBase.log("Sender", "a", "b");
        DebugLogBase.err(this, "c");
        DebugLogBase.log_from_jni("/src/ike_sa.c", 42, 3, "d");

        List<String> lines = lines(app.getFilesDir());
        // A line starts with a date and time such as "Jan 05 9:07:03", then the sender, two spaces
        // and the level; the message parts a and b are joined with a comma.
        assertTrue(lines.get(0), lines.get(0).matches("\\w{3} \\d\\d \\d{1,2}:\\d\\d:\\d\\d Sender  INFO: a,b"));
        // An object sender is logged under its simple class name, and err() logs at SEVERE.
        assertTrue(lines.get(1), lines.get(1).endsWith(" DebugLogBaseTest  SEVERE: c"));
        // From native code, the path is cut to its base name without .c and followed by the line
        // number in parentheses; level 3 gives WARNING.
        assertTrue(lines.get(2), lines.get(2).endsWith(" ike_sa (42) WARNING: d"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calling init() again after the permission is granted moves logging to the external files
        // directory.
        DebugLogBase.init(app);
        // A null sender is written as Static.
        DebugLogBase.log(null, "e");
        assertTrue(lines(app.getExternalFilesDir(null)).get(0).endsWith(" Static  INFO: e"));
    }

    @Test
    public void initSurvivesUnwritableStorageAndFallsBackWhenExternalIsMissing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Directories at both log file paths keep the files from being opened, and init() must
        // still return normally.
        assertTrue(new File(app.getExternalFilesDir(null), "vpn.log.0").mkdirs());
        assertTrue(new File(app.getFilesDir(), "vpn.log.0").mkdirs());
        DebugLogBase.init(app);

        // There is no external directory even though the permission is held, so logging falls back
        // to getFilesDir. Here that is redirected to the cache directory, so the check reads a
        // location no other step wrote to.
        DebugLogBase.init(new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }

            @Override
            public File getFilesDir() {
                return app.getCacheDir();
            }
        });
        DebugLogBase.log("Sender", "f");
        assertTrue(lines(app.getCacheDir()).get(0).endsWith(" Sender  INFO: f"));
    }

    @Test
    public void systemServicesGiveConnectivityAndWritePermission() {
        assertTrue(SystemServices.getConnectivityService(app) instanceof ConnectivityManager);
        // The permission is denied until it is granted to the application.
        assertEquals(PackageManager.PERMISSION_DENIED, SystemServices.checkWriteExternalStoragePermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(PackageManager.PERMISSION_GRANTED, SystemServices.checkWriteExternalStoragePermission(app));
    }
}
