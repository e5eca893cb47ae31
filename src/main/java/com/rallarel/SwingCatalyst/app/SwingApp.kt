/*
 * Starts Koin once per process in onCreate, giving it the application context and every module
 * listed in appModules.
 */
package com.rallarel.SwingCatalyst.app

import android.app.Application
import com.rallarel.SwingCatalyst.app.di.appModules
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class SwingApp : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@SwingApp)
            modules(appModules)
        }
    }
}
