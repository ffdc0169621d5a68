package net.ralvono.airaudio.app

/**
 * One banner entry; icon names an image resource loaded through painterResource().
 */
data class Promo(
    val icon: String,
    val title: String,
    val text: String,
    val url: String,
)
