/*
 * Checks whether this context currently holds the audio-recording, camera or vibrate permission.
 * Each check returns true only when the grant state equals PERMISSION_GRANTED.
 */
package com.galrinex.sdk.extensions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

internal fun Context.hasAudioPermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

internal fun Context.hasCameraPermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

internal fun Context.hasVibratePermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
