/*
 * Holds SDK-wide flags, the protocol version, intent extra keys and service URL builders. Each URL
 * function checks Internals.isDebug() every time it is called, so the host can change at runtime.
 */
package com.galrinex.sdk.model

import com.galrinex.sdk.Internals
import com.galrinex.sdk.extensions.toUrl

import okhttp3.HttpUrl

val USE_CAMERA_2 = false

val CAPTURE_TO_TEXTURE = false

/**
 * serverUrl puts this version into the signaling WebSocket path, so changing it changes the path
 * the socket connects to.
 */
val CURRENT_PROTOCOL_VERSION = "1.7"

val TILED = "tiled"

val SENDER = "sender"

val FOCUSING = "focusing"

val CAMERA = 2

val AUDIO = 1

// Application actions:

const val GRV_EXTRA_CLIENT_ID = "galrinex.CLIENT_ID"
const val GRV_EXTRA_APP_VERSION = "galrinex.APP_VERSION"
const val GRV_EXTRA_IS_SHUFFLE_APP = "galrinex.IS_SHUFFLE_APP"
const val GRV_EXTRA_IS_GALRINEX_APP = "galrinex.IS_GALRINEX_APP"

const val GRV_IS_SECURE_CALL_SCREEN = "galrinex.SECURE_CALL_SCREEN"
const val GRV_FULL_SCREEN = "galrinex.FULL_SCREEN"
const val GRV_EXTRA_VIDEO_CALL = "galrinex.VIDEO_CALL"
const val GRV_EXTRA_CALL_CODE = "galrinex.CALL_CODE"

/**
 * Each endpoint picks its host from Internals.isDebug() on every call; nothing is cached.
 * Internals.endpoint points it at a server on this machine when one is set.
 */
fun securityUrl(): String = Internals.endpoint(if (Internals.isDebug()) "https://api-dev.sdk.example/api/security" else "https://api.sdk.example/api/security")

/**
 * Unlike the other URL functions, this one skips Internals.endpoint, so an endpoint override does
 * not change the origin.
 */
fun originUrl(): String = if (Internals.isDebug()) "https://local.sdk.example" else "https://sig.sdk.example"

fun serverUrl(): String = Internals.endpoint(if (Internals.isDebug()) "wss://sig-dev.sdk.example/signal/$CURRENT_PROTOCOL_VERSION" else "wss://sig.sdk.example/signal/$CURRENT_PROTOCOL_VERSION")

fun callUrl(): String = Internals.endpoint(if (Internals.isDebug()) "https://api-dev.sdk.example/api/call" else "https://api.sdk.example/api/call")

fun userUrl() = addPath(securityUrl().toUrl(), "users")

fun usersMeUrl() = addPath(userUrl(), "_me_")

/**
 * Appends one path segment. For example, userUrl() is the security URL plus /users, and
 * usersMeUrl() appends /_me_ after that.
 */
fun addPath(base: HttpUrl, segment: String) = base.newBuilder().addPathSegment(segment).build()

fun leaveAMessageUrl(): HttpUrl = addPath(callUrl().toUrl(),"unavailabilityMessenger")
