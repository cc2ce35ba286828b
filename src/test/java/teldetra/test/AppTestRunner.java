/*
 * Keys each test method's Robolectric class-loader configuration to that method's name, so no two
 * tests share loaded app classes.
 */
package teldetra.test;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox of its own, so that every test starts the app as a new process would: the
 * app keeps its state in static singletons (UserManager, PlayerManager, CachingManager, ...), which a
 * shared sandbox would carry from one test to the next.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A configuration that differs per test keys a sandbox (a class loader) of its own; the name must
        // go into a part that the configuration's equals compares (classes not to acquire do, classes not
        // to instrument do not).
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("teldetra.test.sandbox." + method.getDeclaringClass().getName() + "."
                        + method.getName())
                .build();
    }
}
