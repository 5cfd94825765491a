/*
 * Builds a log report email from a log file. The file is first copied into tempLogFile, then
 * zipped into filesDir/Others/logs.zip with AES-256 encryption and a password, and the temporary
 * copy is deleted. The zip is attached through a FileProvider URI to an ACTION_SEND intent, which
 * is launched through a chooser. The copy must run before zipping, because the zip step reads
 * tempLogFile. Copy and zip failures are only logged, so the chooser still opens, and it has no
 * attachment if zipping failed.
 */
package com.cynovio.holmes.commons.logs

import android.app.Activity
import android.content.Intent
import android.support.v4.content.FileProvider
import com.cynovio.holmes.commons.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants

object LogsSender {

    private val TAG = LogsSender::class.java.simpleName

    /**
     * Will zip and send the log file.
     */
    @Suppress("DEPRECATION")
    fun sendLogs(activity: Activity, logFile: File, tempLogFile: File, authority: String, agentName: String?, emailBody: String?, email: String, password: String) {

        // A failed copy is logged inside writeToExternal, and zipping still runs on whatever
        // tempLogFile now holds.
        writeToExternal(logFile, tempLogFile)

        //Compress the temp log file with a password
        var logFileZip: File? = null
        // Catching here means a zip failure leaves logFileZip null and the email goes out without
        // an attachment.
        try {
            logFileZip = zipLogFle(activity, tempLogFile, password)
        } catch (e: Exception) {
            Logger.w(TAG, "Error encountered when zipping file: $e")
        }

        val intent = Intent(Intent.ACTION_SEND)
        val subject = activity.getString(R.string.app_name) + " Logs Report"
        var message = "Hi Team, \n\nPlease see attached log file."
        // The body is built as the fixed greeting, then the optional emailBody, then the optional
        // sign-off with agentName.
        if (emailBody != null) {
            message = message + "\n\n" + emailBody
        }
        if (agentName != null) {
            message = message + "\n\nRegards, \n\n" + agentName
        }
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        intent.putExtra(Intent.EXTRA_TEXT, message)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.type = "message/rfc822"
        if (logFileZip != null) {
            // The authority must name a FileProvider whose paths cover filesDir/Others. Otherwise
            // getUriForFile throws IllegalArgumentException, and nothing here catches it.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, authority, logFileZip))
        }
        // Request code 4 is what the activity receives back in onActivityResult.
        activity.startActivityForResult(Intent.createChooser(intent, "Complete action using"), 4)
    }

    /**
     * Copies the log file into [tmpFile]
     */
    private fun writeToExternal(file: File, tmpFile: File) {

        Logger.i(TAG, "Transferring Logs to External Storage")

        try {
            FileInputStream(file).use { `is` ->
                FileOutputStream(tmpFile).use { os ->
                    val data = ByteArray(`is`.available())
                    `is`.read(data)
                    os.write(data)
                }
            }
        } catch (e: Exception) {
            // The error is logged, not rethrown, so sendLogs continues.
            Logger.e(TAG, "File write failed: ${e.localizedMessage}", e)
        }

    }

    /**
     * Compresses the temp log file into a password protected zip and deletes the temp file
     */
    @Throws(ZipException::class)
    private fun zipLogFle(activity: Activity, tmpFile: File, password: String): File {
        val fileDirectory = File(activity.filesDir.toString() + "/Others")
        if (!fileDirectory.exists()) {
            fileDirectory.mkdirs()
        }
        val logFileZip = File(fileDirectory, "logs.zip")
        // Removes the previous archive so each run writes a fresh zip instead of adding to the old
        // one.
        logFileZip.delete()

        val zipFile = ZipFile(logFileZip)
        var parameters: ZipParameters
        if (tmpFile != null) {
            parameters = ZipParameters()
            // Entries are deflated at normal level and AES-256 encrypted with the given password.
            parameters.setPassword(password)
            parameters.compressionLevel = Zip4jConstants.DEFLATE_LEVEL_NORMAL
            parameters.compressionMethod = Zip4jConstants.COMP_DEFLATE
            parameters.isEncryptFiles = true
            parameters.encryptionMethod = Zip4jConstants.ENC_METHOD_AES
            parameters.aesKeyStrength = Zip4jConstants.AES_STRENGTH_256
            zipFile.addFile(tmpFile, parameters)
        }
        // If addFile throws, this delete is skipped and the ZipException propagates to sendLogs.
        tmpFile.delete()
        return logFileZip
    }
}
