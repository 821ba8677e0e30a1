package unnamed;

import android.content.pm.FeatureInfo;

import java.util.function.Function;

/** Name of a system feature; the nameless one is the OpenGL ES version. Never null, as it is sorted. */
public final class FeatureNameMapper implements Function<FeatureInfo, String> {

    @Override
    public final String apply(FeatureInfo feature) {
        return feature.name != null ? feature.name : "glEsVersion=" + feature.getGlEsVersion();
    }
}
