package loader

/** Maps an asset name to its path in the app's assets. */
class AssetLoader(private val assetsDir: String) {
    /**
     * 'a.png' under 'flutter_assets' gives 'flutter_assets/a.png'.
     */
    fun getLookupKeyForAsset(asset: String) = "$assetsDir/$asset"
}
