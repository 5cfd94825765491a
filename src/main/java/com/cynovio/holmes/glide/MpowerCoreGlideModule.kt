/*
 * Makes Glide load GlideUrl images as InputStreams through an OkHttp client from
 * OkHttClientFactory, set up with the remote config, the low-latency request type and two
 * interceptors. Glide finds this class through the @GlideModule annotation and calls
 * registerComponents while it sets itself up.
 */
package com.cynovio.holmes.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.cynovio.holmes.api.CustomRequestHeaderInterceptor
import com.cynovio.holmes.api.OkHttClientFactory
import com.cynovio.holmes.api.UnauthorizedRequestInterceptor
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.util.InjectionCore
import okhttp3.Interceptor
import java.io.InputStream

@GlideModule
class MpowerCoreGlideModule: AppGlideModule() {

    /**
     * Lazy, so the remote config is fetched from InjectionCore only when registerComponents first
     * reads it.
     */
    private val remoteConfig : RemoteConfigDataSource by lazy { InjectionCore.provideRemoteConfigDataSource() }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // The list is mutable and is handed to the factory as is; the unauthorized interceptor
        // needs a WebService from InjectionCore.
        val interceptors : MutableList<Interceptor> = mutableListOf(CustomRequestHeaderInterceptor(), UnauthorizedRequestInterceptor(InjectionCore.provideWebService()))
        val okHttpClient = OkHttClientFactory.getInstance(this.remoteConfig).getOkHttpClient(OkHttClientFactory.RequestType.LOW_LATENCY_REQUEST, interceptors = interceptors)
        // Unlike append, replace removes Glide's default URL loaders, so every GlideUrl load goes
        // through this client.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(okHttpClient))
    }
}
