/*
 * Registers one lazily created, cached instance of each domain repository interface with Koin,
 * mapping each interface to its implementation. Each definition hands construction to a top-level
 * factory function. Constructor arguments come from get(), which Koin resolves by the expected
 * parameter type. Shared preferences are opened in private mode under the simple name of
 * PreferencesRepositoryImpl, so every caller of getSharedPreferences reads the same file.
 */
package com.rallarel.SwingCatalyst.data.di

import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import com.facebook.CallbackManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rallarel.SwingCatalyst.data.api.AuthApiService
import com.rallarel.SwingCatalyst.data.api.MessageApiService
import com.rallarel.SwingCatalyst.data.api.SwingApiService
import com.rallarel.SwingCatalyst.data.api.UserApiService
import com.rallarel.SwingCatalyst.data.repository.AssetRepositoryImpl
import com.rallarel.SwingCatalyst.data.repository.AuthRepositoryImpl
import com.rallarel.SwingCatalyst.data.repository.MessageRepositoryImpl
import com.rallarel.SwingCatalyst.data.repository.PreferencesRepositoryImpl
import com.rallarel.SwingCatalyst.data.repository.SocialRepositoryImpl
import com.rallarel.SwingCatalyst.data.repository.SwingRepositoryImpl
import com.rallarel.SwingCatalyst.data.repository.UserRepositoryImpl
import com.rallarel.SwingCatalyst.data.storage.dao.SwingDao
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.AuthRepository
import com.rallarel.SwingCatalyst.domain.MessageRepository
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.SocialRepository
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.UserRepository
import org.koin.dsl.module

/**
 * Produces instances of data layer repository implementations
 */
val dataModule = module {

    // provide preferences
    single<PreferencesRepository> {
        // Here get() resolves an Android Context from the Koin graph, which must be provided
        // before this singleton is first requested.
        getPreferencesRepository(getSharedPreferences(get()))
    }

    // provide assets repository
    single<AssetRepository> {
        // The preferences argument is a new PreferencesRepositoryImpl built in place rather than
        // the singleton registered above, although both wrap preferences with the same file name.
        getAssetRepository(
            get(),
            getAssetManager(get()),
            getGson(),
            getPreferencesRepository(getSharedPreferences(get()))
        )
    }

    // provide auth repository
    single<AuthRepository> {
        getAuthRepository(get())
    }

    // provide swing repository
    single<SwingRepository> {
        // The three get() calls resolve SwingDao, PreferencesRepository and SwingApiService in
        // that order, matching the factory's parameters; the middle one is the singleton defined
        // above.
        getSwingRepository(get(), get(), get())
    }

    // provide user repository
    single<UserRepository> {
        getUserRepository(get())
    }

    // provide message repository
    single<MessageRepository> {
        getMessageRepository(get())
    }

    // provide social repository
    single<SocialRepository> {
        // The CallbackManager is created here only for this repository and is not registered in
        // Koin on its own, so it is created once when the repository is first requested.
        getSocialRepository(getCallbackManager())
    }
}

// provide shared preferences
fun getSharedPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences(
        PreferencesRepositoryImpl::class.java.simpleName,
        Context.MODE_PRIVATE
    )

fun getPreferencesRepository(sharedPreferences: SharedPreferences): PreferencesRepository =
    PreferencesRepositoryImpl(sharedPreferences)

fun getAssetManager(context: Context): AssetManager = context.assets

/**
 * Builds a Gson with default settings; each call returns a new instance.
 */
fun getGson(): Gson = GsonBuilder().create()

fun getAssetRepository(
    context: Context,
    assetManager: AssetManager,
    gson: Gson,
    preferencesRepository: PreferencesRepository
): AssetRepository =
    AssetRepositoryImpl(context, assetManager, gson, preferencesRepository)

/**
 * Wraps only the auth API service, which Koin resolves by type at the call site.
 */
fun getAuthRepository(authApiService: AuthApiService): AuthRepository =
    AuthRepositoryImpl(authApiService)

fun getSwingRepository(
    swingDao: SwingDao,
    preferencesRepository: PreferencesRepository,
    swingApiService: SwingApiService
): SwingRepository =
    SwingRepositoryImpl(swingDao, preferencesRepository, swingApiService)

fun getUserRepository(userApiService: UserApiService): UserRepository =
    UserRepositoryImpl(userApiService)

fun getMessageRepository(messageService: MessageApiService): MessageRepository =
    MessageRepositoryImpl(messageService)

// provide Facebook Callback Manager
fun getCallbackManager(): CallbackManager = CallbackManager.Factory.create()

fun getSocialRepository(callbackManager: CallbackManager): SocialRepository =
    SocialRepositoryImpl(callbackManager)
