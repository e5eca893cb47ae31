/*
 * Joins the api, data, storage and presentation Koin modules into the single list that SwingApp
 * passes to startKoin.
 */
package com.rallarel.SwingCatalyst.app.di

import com.rallarel.SwingCatalyst.data.di.apiModule
import com.rallarel.SwingCatalyst.data.di.dataModule
import com.rallarel.SwingCatalyst.data.di.storageModule
import com.rallarel.SwingCatalyst.presentation.di.presentationModule

val appModules = listOf(
    apiModule,
    dataModule,
    storageModule,
    presentationModule
)
