/*
 * Runs tests under Robolectric with one extra interceptor bound to java.lang.System.exit. MainMenu
 * is added to the instrumented classes so that its calls can be rerouted. Both the interceptor's
 * handler function and its method handle lead to the static exit method, which records the status
 * as the "wsd.exit" property that tests read afterwards.
 */
package com.mellania.wsd;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * Robolectric, with MainMenu's call of System.exit recorded (system property "wsd.exit") instead
 * of ending the test run, so the exit path can be followed up to that call.
 */
public class ExitRunner extends RobolectricTestRunner {
    public ExitRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        // The default interceptors are copied into a new list so they are all kept and one more
        // can be appended.
        List<Interceptor> interceptors = new ArrayList<Interceptor>(super.findInterceptors());
        interceptors.add(new ExitInterceptor());
        return interceptors;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Without MainMenu among the instrumented classes, its System.exit call would not pass
        // through ExitInterceptor.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedClass(MainMenu.class.getName()).build();
    }

    /** Made again inside the sandbox by name, so public with a public no-argument constructor. */
    public static class ExitInterceptor extends Interceptor {
        public ExitInterceptor() {
            super(new MethodRef("java.lang.System", "exit"));
        }

        public static void exit(int status) {
            System.setProperty("wsd.exit", String.valueOf(status));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                // params[0] is the boxed int status passed to System.exit.
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // Binds call sites to the static exit with the requested type, so an exit call becomes
            // a property write.
            return MethodHandles.lookup().findStatic(ExitInterceptor.class, "exit", type);
        }
    }
}
