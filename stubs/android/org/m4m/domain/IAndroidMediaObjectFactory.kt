// Stand-in for m4m's org.m4m.domain.IAndroidMediaObjectFactory, used by VideoTranscoder: gives the
// MediaComposer and MediaFileInfo stand-ins the context that content: URIs are opened with.
package org.m4m.domain

import android.content.Context

interface IAndroidMediaObjectFactory {
    val context: Context
}
