package com.garmetro.orgenlampung;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test data: gives string arrays other contents, so that a screen's playlist can name a remote
 * .m3u list, which the bundled resources don't (use with @Config(shadows = ShadowTrackArrays.class)).
 */
@Implements(Resources.class)
public class ShadowTrackArrays extends ShadowResources {
    /**
     * Static, so entries are shared by every test in the JVM and stay until removed.
     */
    static final Map<Integer, String[]> arrays = new HashMap<Integer, String[]>();

    @RealObject
    private Resources resources;

    @Implementation
    protected String[] getStringArray(int id) {
        String[] array = arrays.get(id);
        // @Direct calls the real implementation rather than this shadow, so ids not in the map
        // avoid endless recursion.
        return array != null ? array : reflector(ResourcesReflector.class, resources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
