/*
 * Keeps track of downloaded classifier network files and the selected version, persisting both in
 * shared preferences. Installed networks are stored as serialized NetworkInfo strings in a set
 * that is loaded once at construction. addNewNetwork writes the model to filesDir/engines and
 * updates that set. getAvailableNetworks rebuilds NetworkInfo objects, adds the bundled default
 * asset and marks the current version. Files are named after the version with a .tflite suffix.
 */
package com.zalvezo.vision.tools

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetFileDescriptor
import com.beldano.android.Preferences
import java.io.File
import java.text.SimpleDateFormat

class NetworkManager private constructor(
  private val context: Context
) {
  companion object {
    private var manager: NetworkManager? = null

    /**
     * Only the context passed on the first call is kept; contexts passed later are ignored.
     */
    @Synchronized
    fun getInstance(context: Context): NetworkManager {
      if (manager == null) {
        manager = NetworkManager(context)
      }
      return manager!!
    }
  }

  class NetworkInfo(
    val version: String,
    val releaseDate: String,
    val improved: String,
    val size: Long,
    var isSelected: Boolean
  ) {

    override fun toString(): String {
      // Serialized as key > value pairs joined by ||, the form that fromString parses back.
      return "version > $version" + "||" +
          "release_date > $releaseDate" + "||" +
          "improved > $improved" + "||" +
          "size > $size"
    }

    companion object {
      fun fromString(string: String): NetworkInfo {
        var size = 0L
        var date: String? = null
        var version: String? = null
        var improved: String? = null
        for (attr in string.split("||")) {
          when {
            // drop(1) removes the space after '>', so "size > 1024" yields 1024.
            attr.startsWith("release_date") -> date = attr.substringAfter('>').drop(1)
            attr.startsWith("version") -> version = attr.substringAfter('>').drop(1)
            attr.startsWith("improved") -> improved = attr.substringAfter('>').drop(1)
            attr.startsWith("size") -> size = attr.substringAfter('>').drop(1).toLong()
          }
        }
        // A missing version or release date throws through !!, and a non-numeric size throws when
        // parsed.
        return NetworkInfo(version!!, date!!, improved ?: "", size, false)
      }
    }
  }

  private var installedNetworkSet: MutableSet<String> = getNetworkSetFromPreferences()

  private fun getNetworkSetFromPreferences(): MutableSet<String> {
    // The set returned by SharedPreferences must not be modified, so a copy is kept
    return Preferences.getPreferences(context).getStringSet("key_vision_library_installed_networks_list", null)
      ?.let { HashSet(it) } ?: HashSet()
  }

  fun getCurrentNetworkVersion(): String {
    // Falls back to "default", which matches the version of the bundled entry.
    return Preferences.getPreferences(context).getString("vision_library_current_network", null) ?: "default"
  }

  fun setCurrent(version: String) = putCurrentNetworkVersion(version)

  @SuppressLint("SimpleDateFormat")
  fun getAvailableNetworks(): List<NetworkInfo> {
    val networksInfo = getInstalledNetworksInfo().apply {
      addDefaultNetwork(this)
      setSelected(this)
    }
    // Sorts newest release first by dd.MM.yyyy date, so the default entry dated 01.01.1999 ends up
    // after any later-dated network; an unparsable date throws.
    return networksInfo.toList().sortedByDescending { SimpleDateFormat("dd.MM.yyyy").parse(it.releaseDate) }
  }

  fun findNetworkFile(version: String): File? {
    for (file in getNetworkDir().listFiles() ?: emptyArray()) {
      if (file.name == "$version.tflite") {
        return file
      }
    }
    return null
  }

  fun getDefaultNetwork(): AssetFileDescriptor = context.assets.openFd("chess_classifier_128_quant_gray.tflite")

  /**
   * Compares the full serialized string, so all four fields must match, not just the version.
   */
  fun isDownloaded(networkInfo: NetworkInfo) = networkInfo.toString() in installedNetworkSet

  fun addNewNetwork(networkInfo: NetworkInfo, data: ByteArray) {
    if (!isDownloaded(networkInfo)) {
      // An existing file for this version is overwritten, and its entry replaced.
      createNetworkFile(networkInfo.version).writeBytes(data)
      // Drops every entry with the same version, so at most one entry per version remains.
      installedNetworkSet.removeAll { NetworkInfo.fromString(it).version == networkInfo.version }
      installedNetworkSet.add(networkInfo.toString())
      with(Preferences.getPreferences(context).edit()) {
        putStringSet("key_vision_library_installed_networks_list", installedNetworkSet)
        apply()
      }
    }
  }

  private fun getInstalledNetworksInfo(): HashSet<NetworkInfo> {
    return installedNetworkSet.map(NetworkInfo::fromString).toHashSet()
  }

  private fun addDefaultNetwork(networkSet: HashSet<NetworkInfo>) {
    networkSet.add(NetworkInfo("default", "01.01.1999", "", getDefaultNetworkSize(), false))
  }

  /**
   * If the current version is not in the set, nothing is marked selected.
   */
  private fun setSelected(networkSet: HashSet<NetworkInfo>) {
    networkSet.find { it.version == getCurrentNetworkVersion() }?.isSelected = true
  }

  private fun createNetworkFile(versionName: String): File {
    return File(getNetworkDir(), "$versionName.tflite")
  }

  private fun getDefaultNetworkSize(): Long {
    return getDefaultNetwork().use { it.length }
  }

  private fun putCurrentNetworkVersion(versionName: String) {
    with(Preferences.getPreferences(context).edit()) {
      putString("vision_library_current_network", versionName)
      apply()
    }
  }

  private fun getNetworkDir(): File {
    val networksDir = File(context.filesDir.toString() + File.separator + "engines")
    // A plain file at this path is deleted so the directory can be created.
    if (networksDir.isFile) {
      networksDir.delete()
    }
    if (!networksDir.exists()) {
      networksDir.mkdirs()
    }
    return networksDir
  }
}
