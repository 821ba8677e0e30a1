/*
 * Handles come from the shared browsers counter, so the first nativeCreateBrowser after
 * ShadowCityGuide.reset() returns 1 and the next returns 2.
 */
package net.galrevik.cityguide;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of StorageHelper (the engine's file browser in libcityguide):
 * records each callback in the engine log of {@link ShadowCityGuide}.
 */
@Implements(StorageHelper.class)
public class ShadowStorageHelper {
    static long browsers;

    @Implementation
    protected long nativeCreateBrowser() {
        long handle = ++browsers;
        ShadowCityGuide.record("nativeCreateBrowser", handle);
        return handle;
    }

    @Implementation
    protected void nativeInitStorageHelper(long browser, Object storageHelper) {
        ShadowCityGuide.record("nativeInitStorageHelper", browser);
    }

    @Implementation
    protected void nativeOnFolderCanceled(long browser) {
        ShadowCityGuide.record("nativeOnFolderCanceled", browser);
    }

    @Implementation
    protected void nativeOnFolderGranted(long browser, String uri) {
        ShadowCityGuide.record("nativeOnFolderGranted", browser, uri);
    }

    @Implementation
    protected void nativeOnFileGranted(long browser, String uri, String displayName) {
        ShadowCityGuide.record("nativeOnFileGranted", browser, uri, displayName);
    }

    @Implementation
    protected void nativeOnDirectory(long browser, String name, String uri) {
        ShadowCityGuide.record("nativeOnDirectory", browser, name, uri);
    }

    @Implementation
    protected void nativeOnFile(long browser, String name, String uri) {
        ShadowCityGuide.record("nativeOnFile", browser, name, uri);
    }
}
