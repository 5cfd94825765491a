// Stand-in for m4m's org.m4m.android.AndroidMediaObjectFactory, made by VideoTranscoder.
package org.m4m.android

import android.content.Context
import org.m4m.domain.IAndroidMediaObjectFactory

class AndroidMediaObjectFactory(override val context: Context) : IAndroidMediaObjectFactory
