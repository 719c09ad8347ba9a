/*
 * Geo API stand-in (stubs/geoapi), a test helper: the Robolectric runner for tests that talk to
 * the stand-in. Apache HttpClient 4.5 and the stand-in stay outside Robolectric's sandbox:
 * android-all carries its own old copies of org.apache.http, and the stand-in runs once a JVM.
 */
package stubs.geoapi;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class StandInRunner extends RobolectricTestRunner {

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stubs.geoapi.")
                .build();
    }
}
