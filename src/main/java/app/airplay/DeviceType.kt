/*
 * Device kinds AirPlayDevice picks by model substring, with AIRPLAY_SPEAKER as the fallback.
 */
package app.airplay

enum class DeviceType { HOMEPOD, APPLE_TV, MAC, AIRPLAY_SPEAKER }
