package com.starmicronics.stario10.internal.util

import android.content.Context
import java.io.File

/**
 * The folder in the app's private storage where the SDK keeps its files (stored identifiers, BLE
 * device cache, logs).
 */
internal object AppStorage {
    private const val FOLDER_NAME = "StarIO10"

    fun getDirectory(context: Context): File =
        File(context.filesDir, FOLDER_NAME).apply { mkdirs() }
}
