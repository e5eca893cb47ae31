/*
 * Builds the app's networking layer as a Koin module. Interceptor factories feed one OkHttpClient,
 * which backs one Retrofit instance, and four API service interfaces are created from that
 * Retrofit. Every binding is a singleton, so all consumers share the same client and Retrofit. The
 * two plain Interceptor bindings are told apart by string qualifiers, while the two concrete
 * interceptor classes resolve by type.
 */
package com.rallarel.SwingCatalyst.data.di

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.google.gson.GsonBuilder
import com.rallarel.SwingCatalyst.app.Constants.KEY_X_AUTH_TOKEN
import com.rallarel.SwingCatalyst.data.api.AuthApiService
import com.rallarel.SwingCatalyst.data.api.MessageApiService
import com.rallarel.SwingCatalyst.data.api.SwingApiService
import com.rallarel.SwingCatalyst.data.api.UserApiService
import com.rallarel.SwingCatalyst.data.api.tools.AuthorizedInterceptor
import com.rallarel.SwingCatalyst.data.api.tools.ConnectivityInterceptor
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Both qualified bindings share the Interceptor type, so these names are the only way Koin can
 * tell them apart.
 */
const val LOGGING_INTERCEPTOR = "LOGGING_INTERCEPTOR"
const val TOKEN_INTERCEPTOR = "TOKEN_INTERCEPTOR"

/** System property that points the app at another backend (the stub backend in runs and tests). */
const val BASE_URL_SETTING = "swingcatalyst.baseUrl"

fun getLoggingInterceptor(): Interceptor {
    val interceptor = HttpLoggingInterceptor()
    interceptor.level = HttpLoggingInterceptor.Level.BODY
    return interceptor
}

/**
 * The token is read from preferencesRepository on each request rather than captured once, so a
 * token stored later, such as after login, applies to the calls that follow.
 */
fun getTokenInterceptor(preferencesRepository: PreferencesRepository): Interceptor = Interceptor { chain: Interceptor.Chain ->
    Log.d("OkHttp", "Adding header Authorization")
    chain.proceed(chain.request().newBuilder()
        .addHeader(KEY_X_AUTH_TOKEN, "Bearer ${preferencesRepository.authToken}")
        .method(chain.request().method, chain.request().body)
        .build())
}

fun getConnectivityInterceptor(context: Context): ConnectivityInterceptor = ConnectivityInterceptor(context)

fun getAuthorizedInterceptor(context: Context): AuthorizedInterceptor = AuthorizedInterceptor(context)

/**
 * Application interceptors run in the order they are added. The logging interceptor therefore sees
 * each request before the token header is attached.
 */
fun getOkHttpClient(
    loggingInterceptor: Interceptor,
    tokenInterceptor: Interceptor,
    connectivityInterceptor: ConnectivityInterceptor,
    authorizedInterceptor: AuthorizedInterceptor
): OkHttpClient = OkHttpClient.Builder()
    .addInterceptor(loggingInterceptor)
    .addInterceptor(tokenInterceptor)
    .addInterceptor(connectivityInterceptor)
    .addInterceptor(authorizedInterceptor)
    .readTimeout(60, TimeUnit.SECONDS)
    .connectTimeout(10, TimeUnit.SECONDS)
    .build()

fun getRetrofit(okHttpClient: OkHttpClient): Retrofit = Retrofit.Builder()
    .client(okHttpClient)
    .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
    .baseUrl(System.getProperty(BASE_URL_SETTING, "https://api.service.example")!!)
    .build()

val apiModule = module {
    single(named(LOGGING_INTERCEPTOR)) {
        val context: Context = get()
        // Only debuggable builds log full bodies. Other builds bind a pass-through interceptor, so
        // getOkHttpClient still resolves the qualified binding.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            getLoggingInterceptor()
        } else {
            Interceptor { chain: Interceptor.Chain -> chain.proceed(chain.request()) }
        }
    }
    single(named(TOKEN_INTERCEPTOR)) { getTokenInterceptor(get()) }
    single { getConnectivityInterceptor(get()) }
    single { getAuthorizedInterceptor(get()) }
    single { getOkHttpClient(get(named(LOGGING_INTERCEPTOR)), get(named(TOKEN_INTERCEPTOR)), get(), get()) }
    single { getRetrofit(get()) }
    single { get<Retrofit>().create(AuthApiService::class.java) }
    single { get<Retrofit>().create(SwingApiService::class.java) }
    single { get<Retrofit>().create(UserApiService::class.java) }
    single { get<Retrofit>().create(MessageApiService::class.java) }
}
