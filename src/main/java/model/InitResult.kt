package model

/** The partner keys from init-apps; location is Outbrain's key. */
data class InitResult(
    val location: String,
    val unityGameId: String,
    val pangleAppId: String,
    val appodealKey: String,
)
