package com.zalvezo.android.chessvision.utils.logging

import android.app.Application
import android.content.Context
import android.os.HandlerThread
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.zalvezo.android.chessvision.system.ApplicationEx
import com.zalvezo.standin.StandInServer
import com.zalvezo.vision.tools.NetworkManager
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The stand-in servers for the server jobs' tests ([models] served, [uploads] received), and the app's process:
 * its singletons (the work thread, NetworkManager, WorkManager) keep the first context they get, so each test
 * starts them afresh on its own application and drops them after.
 */
object ServerJobs {
    val models: File = Files.createTempDirectory("models").toFile().apply { deleteOnExit() }
    val uploads: File = Files.createTempDirectory("uploads").toFile().apply { deleteOnExit() }
    private var server: StandInServer? = null

    fun startServer() {
        server = StandInServer.start(models, uploads)
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    fun freshProcess() {
        dropProcess()
        System.setProperty("chessvision.server.host", "127.0.0.1")
        val config = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
        val app = RuntimeEnvironment.getApplication()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
    }

    fun dropProcess() {
        ReflectionHelpers.getStaticField<HandlerThread?>(GameTrackWorkManager::class.java, "manager")?.quit()
        ReflectionHelpers.setStaticField(GameTrackWorkManager::class.java, "manager", null)
        ReflectionHelpers.setStaticField(NetworkManager::class.java, "manager", null)
        WorkManagerImpl.setDelegate(null)
    }

    /** Runs what the app's work thread has been given. */
    fun idleWorkThread() =
        shadowOf(ReflectionHelpers.getStaticField<HandlerThread>(GameTrackWorkManager::class.java, "manager").looper).idle()

    /** The app's start: ApplicationEx.onCreate on the test's application context. */
    fun startApp() {
        val app = ApplicationEx()
        ReflectionHelpers.callInstanceMethod<Any>(Application::class.java, app, "attach",
            ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication().baseContext))
        app.onCreate()
    }
}
