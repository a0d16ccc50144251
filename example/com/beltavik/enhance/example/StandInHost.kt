package com.beltavik.enhance.example

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import com.android.providers.downloads.ProviderProcess
import com.android.providers.downloads.provider.DownloadProvider
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/**
 * The phone's part around the module, run under Robolectric: the Downloads app stand-in is the
 * Robolectric application (UI package); the provider package and the module package are
 * installed beside it; the framework loads the module as its registration files say and hands
 * it both packages, each in a class loader of its own as in the phone's two processes; then the
 * provider stand-in is created for content://downloads.
 */
object StandInHost {
    const val PROVIDER_PKG = "com.android.providers.downloads"
    const val MODULE_PKG = "io.github.devuser.dlmanagerenhance"

    /** The module's own classes; each process loads its own copy of them. */
    private val MODULE_CLASSES = listOf("com.beltavik.enhance.", "ir.amirab.")

    /** One module load per process and JVM. */
    private val loaded = HashMap<String, XposedModule>()

    /** Runs inside a Robolectric test; returns the provider process's context. */
    fun start(): Context {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        pm.installPackage(packageInfo(PROVIDER_PKG, null))
        pm.installPackage(packageInfo(MODULE_PKG, File("target/module-res.apk").absolutePath))
        val cl = StandInHost::class.java.classLoader!!
        for (pkg in lines(cl, "META-INF/xposed/scope.list")) {
            if (pkg in loaded) continue
            val entry = lines(cl, "META-INF/xposed/java_init.list").single()
            val module = Class.forName(entry, true, ModuleLoader(cl)).getDeclaredConstructor().newInstance() as XposedModule
            module.onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {
                override fun getProcessName() = pkg
                override fun isSystemServer() = false
            })
            module.onPackageReady(object : XposedModuleInterface.PackageReadyParam {
                override fun getPackageName() = pkg
                override fun getClassLoader() = cl
                override fun getApplicationInfo(): ApplicationInfo = app.packageManager.getApplicationInfo(pkg, 0)
            })
            loaded[pkg] = module
        }
        val context = ProviderProcess(app.createPackageContext(PROVIDER_PKG, 0))
        val provider = DownloadProvider()
        provider.attachInfo(context, ProviderInfo().apply { authority = "downloads"; packageName = PROVIDER_PKG })
        ShadowContentResolver.registerProviderInternal("downloads", provider)
        return context
    }

    private fun packageInfo(pkg: String, apk: String?) = PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply {
            packageName = pkg
            dataDir = Files.createTempDirectory(pkg).toString()
            if (apk != null) { sourceDir = apk; publicSourceDir = apk }
        }
    }

    /** Loads the module's classes from its own build output; the rest comes from the host. */
    private class ModuleLoader(host: ClassLoader) :
        URLClassLoader(arrayOf(moduleRoot(host)), host) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            if (MODULE_CLASSES.none { name.startsWith(it) }) return super.loadClass(name, resolve)
            findLoadedClass(name) ?: findClass(name)
        }
    }

    private fun moduleRoot(cl: ClassLoader): URL =
        URL(cl.getResource("META-INF/xposed/java_init.list")!!.toString().removeSuffix("META-INF/xposed/java_init.list"))

    private fun lines(cl: ClassLoader, name: String): List<String> =
        cl.getResource(name)!!.readText().lines().map { it.trim() }.filter { it.isNotEmpty() }
}
