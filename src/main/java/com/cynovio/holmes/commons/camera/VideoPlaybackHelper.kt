package com.cynovio.holmes.commons.camera

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v4.content.FileProvider
import java.io.File

/**
 * Builds the intents that hand a video to the device's player.
 */
object VideoPlaybackHelper {

    private const val VIDEO_MIME_TYPE = "video/*"
    private const val SCHEME_FILE = "file"
    private const val SCHEME_CONTENT = "content"

    /**
     * An ACTION_VIEW intent for the video. A local file (a path or a file:// uri) is shared
     * through the FileProvider of authority, with read permission granted to the player; other
     * uris (content, http) are passed as they are.
     */
    fun createIntent(context: Context, mediaUri: String, authority: String): Intent? {
        val parsed = Uri.parse(mediaUri)
        val uri = when (parsed.scheme) {
            null, SCHEME_FILE -> FileProvider.getUriForFile(context, authority, File(parsed.path ?: mediaUri))
            else -> parsed
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, VIDEO_MIME_TYPE)
        if (uri.scheme == SCHEME_CONTENT) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            grantReadUriPermissions(context, uri)
        }
        return intent
    }

    /**
     * Lets every app that can play a video read the given content uri.
     */
    fun grantReadUriPermissions(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, VIDEO_MIME_TYPE)
        val resInfoList = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
