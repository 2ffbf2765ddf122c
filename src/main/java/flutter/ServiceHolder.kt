package flutter

import loader.AssetLoader

/** The host's services, which the host may replace; first is the asset loader. */
object ServiceHolder {
    /**
     * 'a.png' resolves to 'flutter_assets/a.png' until the host replaces services.
     */
    var services: Pair<AssetLoader, Any?> = Pair(AssetLoader("flutter_assets"), null)

    fun instance() = services
}
