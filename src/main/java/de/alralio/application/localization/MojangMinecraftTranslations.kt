/*
 * Serves vanilla Minecraft texts from Mojang's language files for the server's version. A locale's
 * file is fetched on its first use through the launcher metadata chain (version manifest, version
 * JSON, asset index, object) and saved under the cache directory. When the download fails, the
 * saved copy is used and the failure is reported. Each locale is then kept in memory, and %s and
 * %1$s placeholders are filled with the arguments. Without a file the answer is null, so callers
 * use the plug-in's own texts.
 */
package de.alralio.application.localization

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Minecraft translations downloaded from Mojang and cached as `<cacheDirectory>/<locale>.json`. */
class MojangMinecraftTranslations(
    private val minecraftVersion: String,
    private val cacheDirectory: Path,
    private val onCacheFallback: (String, Throwable) -> Unit,
    private val versionManifestUrl: String = VERSION_MANIFEST_URL,
    private val resourcesBaseUrl: String = RESOURCES_BASE_URL,
) : MinecraftTranslations {
    private val http = HttpClient.newBuilder()
        .connectTimeout(TIMEOUT)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /** One lazy load per Mojang locale, so concurrent first calls for a locale download it once. */
    private val languages = ConcurrentHashMap<String, Lazy<Map<String, String>?>>()

    /**
     * The asset index's objects are shared by every locale. A failed fetch leaves this
     * uninitialized, so the next locale tries again.
     */
    private val languageObjects: JsonObject by lazy { fetchLanguageObjects() }

    override fun translate(locale: String?, key: String, arguments: List<String>): String? {
        val mojangLocale = mojangLocale(locale) ?: return null
        val texts = languages.computeIfAbsent(mojangLocale) { name -> lazy { load(name) } }.value
        return texts?.get(key)?.let { pattern -> format(pattern, arguments) }
    }

    // A downloaded file is parsed before it replaces the cached copy, so a broken download never
    // overwrites a good one.
    private fun load(locale: String): Map<String, String>? {
        val cached = cacheDirectory.resolve("$locale.json")
        val downloaded = try {
            download(locale)?.let { text -> parse(text).also { runCatching { save(cached, text) } } }
        } catch (failure: Exception) {
            onCacheFallback(locale, failure)
            null
        }
        return downloaded ?: runCatching {
            cached.takeIf(Files::isRegularFile)?.let { file -> parse(Files.readString(file)) }
        }.getOrNull()
    }

    // en_us ships inside the client jar and is not in the asset index, and other unknown locales
    // are simply absent; both give null without an error.
    private fun download(locale: String): String? {
        if (locale == "en_us") return null
        val hash = languageObjects["minecraft/lang/$locale.json"]?.jsonObject?.get("hash")?.jsonPrimitive?.content
            ?: return null
        return get("${resourcesBaseUrl.trimEnd('/')}/${hash.take(2)}/$hash")
    }

    private fun fetchLanguageObjects(): JsonObject {
        val versionUrl = Json.parseToJsonElement(get(versionManifestUrl)).jsonObject.getValue("versions").jsonArray
            .map { it.jsonObject }
            .firstOrNull { it["id"]?.jsonPrimitive?.content == minecraftVersion }
            ?.getValue("url")?.jsonPrimitive?.content
            ?: error("Minecraft version $minecraftVersion is not in the version manifest")
        val assetIndexUrl = Json.parseToJsonElement(get(versionUrl)).jsonObject
            .getValue("assetIndex").jsonObject.getValue("url").jsonPrimitive.content
        return Json.parseToJsonElement(get(assetIndexUrl)).jsonObject.getValue("objects").jsonObject
    }

    private fun get(url: String): String {
        val request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString(Charsets.UTF_8))
        check(response.statusCode() == 200) { "HTTP ${response.statusCode()} for $url" }
        return response.body()
    }

    private fun parse(text: String): Map<String, String> =
        Json.parseToJsonElement(text).jsonObject.mapValues { (_, value) -> value.jsonPrimitive.content }

    // The temporary file is moved into place, so a reader never sees a half-written cache file.
    private fun save(target: Path, text: String) {
        Files.createDirectories(cacheDirectory)
        val temporary = Files.createTempFile(cacheDirectory, target.fileName.toString(), ".tmp")
        Files.writeString(temporary, text)
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        const val VERSION_MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
        const val RESOURCES_BASE_URL = "https://resources.download.minecraft.net"
        val TIMEOUT: Duration = Duration.ofSeconds(10)
        val LOCALE_PATTERN = Regex("[a-z]{2,3}(_[a-z0-9]{2,8})?")
        val PLACEHOLDER = Regex("%(?:(\\d+)\\$)?s|%%")

        /**
         * "de", "de-DE" and " DE_de " become de_de, null, blank and "en" become en_us, and "zh" or
         * "zh-Hans" becomes zh_cn. Anything that is not a plain locale code gives null, which also
         * keeps odd input out of cache file names.
         */
        fun mojangLocale(locale: String?): String? {
            val normalized = locale?.trim()?.replace('-', '_')?.lowercase(Locale.ROOT)
            return when {
                normalized.isNullOrEmpty() || normalized == "en" -> "en_us"
                normalized == "zh" || normalized.startsWith("zh_hans") -> "zh_cn"
                !LOCALE_PATTERN.matches(normalized) -> null
                '_' in normalized -> normalized
                else -> "${normalized}_$normalized"
            }
        }

        /** "%1$s was slain by %2$s" with ["Alex", "Zombie"] gives "Alex was slain by Zombie". */
        fun format(pattern: String, arguments: List<String>): String {
            var next = 0
            return PLACEHOLDER.replace(pattern) { match ->
                when {
                    match.value == "%%" -> "%"
                    match.groupValues[1].isNotEmpty() -> arguments.getOrNull(match.groupValues[1].toInt() - 1).orEmpty()
                    else -> arguments.getOrNull(next++).orEmpty()
                }
            }
        }
    }
}
