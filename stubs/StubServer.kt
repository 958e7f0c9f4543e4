// Stand-in for the app's backend, which can't be had here. It listens on 127.0.0.1 only, keeps users,
// tokens, TV plans and devices in memory, serves the catalogue and channels from catalog.json, the files
// events.json and update.json, and generated media (PNG images, a WAV tone, a DASH manifest, a WebVTT file,
// an update package). "{BASE}" in the data files becomes this server's base URL.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

class StubServer {
    private class User(val id: Int, val email: String, val password: String) {
        var tvCode: String? = null
        val devices = mutableListOf<Map<String, Any>>()
    }

    private val gson = GsonBuilder().serializeNulls().create()
    private val users = mutableMapOf<String, User>() // key: lower-case email
    private val tokens = mutableMapOf<String, User>()
    private var nextDeviceId = 1
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService
    private lateinit var items: List<JsonObject>
    private lateinit var trending: List<Int>
    private lateinit var channels: JsonArray
    private val wav = toneWav()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(port: Int = 0): StubServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val catalog = JsonParser.parseString(resource("catalog.json")).asJsonObject
        items = catalog.getAsJsonArray("items").map { it.asJsonObject }
        trending = catalog.getAsJsonArray("trending").map { it.asInt }
        channels = catalog.getAsJsonArray("channels")
        pool = Executors.newCachedThreadPool()
        server.executor = pool
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { ex.json(mapOf("success" to false, "message" to "Error interno del servidor"), 500) }
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    /** A test's own call: gives the user a paid TV plan with this code. Nothing else sets one. */
    fun grantTvPlan(email: String, code: String) = synchronized(this) { user(email).tvCode = code }

    /** A test's own call: links a TV device to the user and returns its id. */
    fun addTvDevice(email: String, name: String): Int = synchronized(this) {
        val u = user(email)
        check(u.devices.size < MAX_DEVICES) { "Límite de dispositivos alcanzado" }
        val id = nextDeviceId++
        u.devices += mapOf("id" to id, "name" to name, "last_active" to LocalDateTime.now().format(DATE))
        id
    }

    private fun user(email: String) = users[email.trim().lowercase()] ?: throw IllegalArgumentException("Usuario no registrado: $email")

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/api/login" -> login(ex)
            path == "/api/register" -> register(ex)
            path.startsWith("/api/") -> {
                val user = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }
                    ?.let { synchronized(this) { tokens[it.removePrefix("Bearer ")] } }
                    ?: return ex.json(mapOf("success" to false, "message" to "Sesión no válida"), 401)
                api(ex, user, path.removePrefix("/api/"), query(ex.requestURI.rawQuery))
            }
            path == "/events.json" || path == "/update.json" -> ex.send(200, resource(path.drop(1)).toByteArray(), JSON)
            path == "/files/app-update.apk" -> ex.send(200, ByteArray(64 * 1024) { (it * 31 % 251).toByte() }, "application/vnd.android.package-archive")
            path.startsWith("/img/") && path.endsWith(".png") -> ex.send(200, png(path.removePrefix("/img/")), "image/png")
            path == "/media/tone.wav" -> ex.send(200, wav, "audio/wav")
            path == "/media/multi.mpd" -> ex.send(200, mpd().toByteArray(), "application/dash+xml")
            path == "/media/subs_es.vtt" -> ex.send(200, VTT.toByteArray(), "text/vtt; charset=utf-8")
            else -> notFound(ex)
        }
    }

    private fun api(ex: HttpExchange, user: User, route: String, q: Map<String, String>) {
        when {
            route == "home" -> ex.json((listOf(TRENDING) + genres()).map { mapOf("title" to it, "items" to section(it).map(::brief)) })
            route == "genres" -> ex.json(genres())
            route == "search" -> ex.json(items.filter { it["title"].asString.contains(q["q"].orEmpty(), true) }.map(::brief))
            route.startsWith("content/") -> items.find { it["id"].asString == route.removePrefix("content/") }?.let { ex.json(it) } ?: notFound(ex)
            route == "category" -> {
                val type = q["type"].orEmpty()
                val page = q["page"]?.toIntOrNull() ?: 1
                val limit = q["limit"]?.toIntOrNull() ?: 20
                val found = section(q["category"].orEmpty()).filter { type.isEmpty() || (it["type"].asString == "movie") == (type == "movie") }
                ex.json(found.drop((page - 1).coerceAtLeast(0) * limit).take(limit).map(::brief))
            }
            route == "channels" -> ex.json(channels)
            route == "profile" -> ex.json(mapOf("success" to true, "profile" to profile(user)))
            route == "devices/remove" -> {
                val id = runCatching { body(ex)?.get("id")?.asInt }.getOrNull()
                val removed = synchronized(this) { user.devices.removeIf { it["id"] == id } }
                ex.json(mapOf("success" to removed, "message" to if (removed) "Dispositivo eliminado" else "Dispositivo no encontrado"))
            }
            else -> notFound(ex)
        }
    }

    private fun login(ex: HttpExchange) {
        val b = body(ex)
        val email = b.str("email")?.trim()?.lowercase()
        val pass = b.str("password")
        val user = synchronized(this) { users[email] }
        val refusal = when {
            email == null || pass == null -> "Ingresa tu correo y contraseña"
            user == null -> "Usuario no encontrado"
            user.password != pass -> "Contraseña incorrecta"
            else -> null
        }
        val token = if (refusal == null) UUID.randomUUID().toString().also { synchronized(this) { tokens[it] = user!! } } else null
        ex.json(mapOf("success" to (token != null), "message" to (refusal ?: "Bienvenido"), "token" to token))
    }

    private fun register(ex: HttpExchange) {
        val b = body(ex)
        val email = b.str("email")?.trim()?.lowercase()
        val pass = b.str("password")
        val refusal = synchronized(this) {
            when {
                email == null || pass == null -> "El correo y la contraseña son obligatorios"
                email in users -> "El correo ya está registrado"
                else -> { users[email] = User(users.size + 1, email, pass); null }
            }
        }
        ex.json(mapOf("success" to (refusal == null), "message" to (refusal ?: "Cuenta creada correctamente")))
    }

    private fun profile(u: User) = synchronized(this) {
        mapOf("id" to u.id, "email" to u.email, "name" to u.email.substringBefore('@'), "tv_active" to (u.tvCode != null),
            "tv_code" to u.tvCode, "max_devices" to MAX_DEVICES, "tv_devices" to u.devices.toList())
    }

    /** Items of a home section: the trending list, or a category (case-insensitive). */
    private fun section(name: String): List<JsonObject> =
        if (name.equals(TRENDING, true)) trending.mapNotNull { id -> items.find { it["id"].asInt == id } }
        else items.filter { cats(it).any { c -> c.equals(name, true) } }

    private fun genres() = items.flatMap(::cats).distinct()
    private fun cats(item: JsonObject) = item.getAsJsonArray("categories")?.map { it.asString } ?: emptyList()
    /** Lists carry no episodes; only the details call does. */
    private fun brief(item: JsonObject) = item.deepCopy().apply { remove("episodes") }

    private fun resource(name: String) = StubServer::class.java.getResource("/$name")!!.readText().replace("{BASE}", baseUrl)
    private fun body(ex: HttpExchange) = runCatching { JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject }.getOrNull()
    private fun JsonObject?.str(key: String) = this?.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
    private fun query(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun notFound(ex: HttpExchange) = ex.json(mapOf("success" to false, "message" to "No encontrado"), 404)
    private fun HttpExchange.json(value: Any?, code: Int = 200) = send(code, gson.toJson(value).toByteArray(), JSON)
    private fun HttpExchange.send(code: Int, body: ByteArray, type: String) {
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(code, body.size.toLong())
        responseBody.write(body)
    }

    /** A solid-colour PNG whose hue comes from the name, so different images differ. */
    private fun png(name: String): ByteArray {
        val (w, h) = 40 to 60
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, w, h, IntArray(w * h) { Color.HSBtoRGB((name.hashCode() and 0xFFFF) / 65535f, 0.6f, 0.8f) }, 0, w)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** 3 s of a 440 Hz sine, 8 kHz mono 16-bit PCM. */
    private fun toneWav(): ByteArray {
        val rate = 8000
        val n = rate * 3
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        repeat(n) { b.putShort((sin(2 * PI * 440 * it / rate) * 8000).toInt().toShort()) }
        return b.array()
    }

    /** Video in three heights (unordered on purpose), audio in two languages and one subtitle track. */
    private fun mpd(): String {
        val video = listOf(1080, 480, 720).joinToString("\n") {
            """<Representation id="v$it" width="${it * 16 / 9}" height="$it" bandwidth="${it * 2500}"><BaseURL>tone.wav</BaseURL></Representation>"""
        }
        val audio = listOf("es", "en").joinToString("\n") {
            """<AdaptationSet contentType="audio" mimeType="audio/mp4" codecs="mp4a.40.2" lang="$it"><Representation id="a_$it" bandwidth="64000" audioSamplingRate="8000"><BaseURL>tone.wav</BaseURL></Representation></AdaptationSet>"""
        }
        return """<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011" minBufferTime="PT1S" mediaPresentationDuration="PT3S">
<Period id="0" start="PT0S">
<AdaptationSet contentType="video" mimeType="video/mp4" codecs="avc1.4d401f">
$video
</AdaptationSet>
$audio
<AdaptationSet contentType="text" mimeType="text/vtt" lang="es"><Representation id="s_es" bandwidth="256"><BaseURL>subs_es.vtt</BaseURL></Representation></AdaptationSet>
</Period>
</MPD>
"""
    }

    private companion object {
        const val TRENDING = "Tendencias"
        const val MAX_DEVICES = 3
        const val JSON = "application/json; charset=utf-8"
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        const val VTT = "WEBVTT\n\n00:00:00.000 --> 00:00:01.500\nHola\n\n00:00:01.500 --> 00:00:03.000\nAdiós\n"
    }
}

fun main(args: Array<String>) {
    val stub = StubServer().start(args.getOrNull(0)?.toInt() ?: 0)
    println(stub.baseUrl)
    println("-Dmiveto.api.url=${stub.baseUrl}/ -Dmiveto.events.url=${stub.baseUrl}/events.json -Dmiveto.update.url=${stub.baseUrl}/update.json")
    Thread.currentThread().join()
}
