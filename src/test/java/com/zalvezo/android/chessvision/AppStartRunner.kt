package com.zalvezo.android.chessvision

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Starts the app as Android does: the manifest's content providers (androidx.startup's, which initializes WorkManager)
 * are installed before ApplicationEx.onCreate. Robolectric leaves them out by default; once WorkManager exists in the
 * sandbox (made by an earlier test) they are left out again, as a second initialization would throw.
 */
class AppStartRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val workManager = Class.forName("androidx.work.impl.WorkManagerImpl", true, sandbox.robolectricClassLoader)
            .getMethod("getInstance").invoke(null)
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, workManager == null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
