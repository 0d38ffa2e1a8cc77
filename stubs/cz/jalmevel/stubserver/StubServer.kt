/*
 * Stand-in for the app's servers (content feed, notification, ticket, survey, editor, marketplace,
 * booking, feelings, ratings, e-shop/NIA, SMS registration, old ticketing APIs), which cannot be reached here.
 * A small HTTP server on 127.0.0.1 with the paths of the app's Retrofit interfaces
 * (cz.jalmevel.cityguide.preparator.CityguideClient) and of the remote config's URLs. What is posted
 * is kept in memory and answered from; the content XML, its images and the server's own data (categories,
 * surveys, e-shop items, feeling types, notification groups, booking days, profi users, map feeds)
 * come from the data files in stubs/cz/jalmevel/stubserver/data. E-shop payments stay unpaid (the
 * payment gateway is not rebuilt).
 */
package cz.jalmevel.stubserver

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import cz.jalmevel.cityguide.model.Payment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

class StubServer(val dataDir: File = findDataDir()) {

    private val json = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()

    @Suppress("UNCHECKED_CAST")
    private val seed: Map<String, Any?> = json.fromJson(File(dataDir, "seed.json").readText()) as Map<String, Any?>

    private var server: HttpServer? = null
    var baseUrl: String = ""
        private set

    private val ids = AtomicLong(1000)
    private fun nextId() = ids.incrementAndGet()

    // What was posted, by kind.
    val devices = LinkedHashMap<String, MutableMap<String, Any?>>()
    val tickets = LinkedHashMap<String, MutableMap<String, Any?>>()
    val files = HashMap<String, Pair<String, ByteArray>>()
    val surveyAnswers = LinkedHashMap<String, MutableList<Any?>>()
    val oldSurveys = ArrayList<Map<String, String>>()
    val editorItems = LinkedHashMap<Long, MutableMap<String, Any?>>()
    val mpItems = LinkedHashMap<Long, MutableMap<String, Any?>>()
    val feelings = ArrayList<Map<String, Any?>>()
    val niaRegistrations = LinkedHashMap<String, MutableMap<String, Any?>>()
    val payments = ArrayList<MutableMap<String, Any?>>()
    val smsCodes = LinkedHashMap<String, String>()
    val smsUsers = LinkedHashMap<String, MutableMap<String, Any?>>()
    val bookings = ArrayList<Map<String, String>>()
    val defects = ArrayList<MutableMap<String, Any?>>()
    val events = ArrayList<Map<String, Any?>>()
    val ratings = LinkedHashMap<String, MutableList<Map<String, Any?>>>()
    val promoCodes = LinkedHashMap<String, String>()

    /** Starts on 127.0.0.1 (port 0 = any free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, mapOf("title" to "Chyba serveru", "msg" to (e.message ?: e.toString())))
            } finally {
                exchange.close()
            }
        }
        s.executor = Executors.newFixedThreadPool(4)
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // region HTTP plumbing

    private class Req(val method: String, val path: String, val query: Map<String, String>, val contentType: String, val body: ByteArray, val headers: Map<String, String>) {
        val segments: List<String> = path.trim('/').split('/').filter { it.isNotEmpty() }
        val text: String get() = String(body, Charsets.UTF_8)
    }

    private fun decodeForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        if (i < 0) URLDecoder.decode(it, "UTF-8") to "" else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
    }

    /** Form fields of a urlencoded or multipart body. */
    private fun fields(r: Req): Map<String, String> {
        if (r.contentType.startsWith("application/x-www-form-urlencoded")) return decodeForm(r.text)
        if (r.contentType.startsWith("multipart/")) {
            val boundary = r.contentType.substringAfter("boundary=").trim('"')
            val result = LinkedHashMap<String, String>()
            r.text.split("--$boundary").forEach { part ->
                val split = part.indexOf("\r\n\r\n")
                if (split < 0) return@forEach
                val head = part.substring(0, split)
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
                result[name] = part.substring(split + 4).removeSuffix("\r\n")
            }
            return result
        }
        return emptyMap()
    }

    @Suppress("UNCHECKED_CAST")
    private fun body(r: Req): MutableMap<String, Any?> = (json.fromJson(r.text) as? Map<String, Any?>)?.toMutableMap() ?: LinkedHashMap()

    private fun respond(e: HttpExchange, code: Int, value: Any?) {
        val bytes = json.toJson(value).toByteArray(Charsets.UTF_8)
        e.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        e.sendResponseHeaders(code, bytes.size.toLong())
        e.responseBody.write(bytes)
    }

    private fun respondRaw(e: HttpExchange, code: Int, contentType: String, bytes: ByteArray) {
        e.responseHeaders.add("Content-Type", contentType)
        e.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) e.responseBody.write(bytes)
    }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /** Keeps a posted base64 photo and returns the URL it is served at. */
    private fun storeFile(name: String?, mime: String?, base64: String?): String? {
        if (base64.isNullOrBlank()) return null
        val id = UUID.randomUUID().toString()
        files[id] = (mime ?: "image/jpeg") to java.util.Base64.getMimeDecoder().decode(base64)
        return "$baseUrl/files/$id" + (name?.let { "/" + it.replace('/', '_') } ?: "")
    }

    // endregion

    private fun handle(e: HttpExchange) {
        val uri = e.requestURI
        val r = Req(
            e.requestMethod.uppercase(Locale.US),
            uri.path,
            uri.rawQuery?.let { decodeForm(it) } ?: emptyMap(),
            e.requestHeaders.getFirst("Content-Type") ?: "",
            e.requestBody.readBytes(),
            e.requestHeaders.entries.associate { it.key.lowercase(Locale.US) to (it.value.firstOrNull() ?: "") }
        )
        val s = r.segments

        // the content feed: any XML path serves the content database
        if (r.method == "GET" && r.path.endsWith(".xml")) {
            return respondRaw(e, 200, "application/xml; charset=utf-8", File(dataDir, "database.xml").readBytes())
        }
        if (r.method == "GET" && s.firstOrNull() == "files" && s.size >= 2) {
            // posted files, else the data files named in the content (a GPX route), else an e-shop item's QR image
            val f = files[s[1]] ?: File(dataDir, s[1]).takeIf { s[1].endsWith(".gpx") && it.isFile }?.let { "application/gpx+xml" to it.readBytes() }
                ?: eshopQrPng(s[1])?.let { "image/png" to it }
                ?: return respond(e, 404, mapOf("msg" to "not found"))
            return respondRaw(e, 200, f.first, f.second)
        }
        // the images named in the content (https://<host>/img/<name>): data files
        if (r.method == "GET" && s.firstOrNull() == "img" && s.size == 2) {
            val f = File(dataDir, s[1]).takeIf { it.isFile } ?: return respond(e, 404, mapOf("msg" to "not found"))
            return respondRaw(e, 200, "image/jpeg", f.readBytes())
        }
        if (s.firstOrNull() != "api") return respond(e, 404, mapOf("msg" to "Unknown path ${r.path}"))
        // the promo service: the code meant for a device (?id=), given once per device, as plain text
        if (r.method == "GET" && s.getOrNull(1) == "promo") {
            val code = r.query["id"]?.let { id -> promoCodes.getOrPut(id) { "PROMO${nextId()}" } } ?: ""
            return respondRaw(e, 200, "text/plain; charset=utf-8", code.toByteArray())
        }
        val result: Pair<Int, Any?> = when (s.getOrNull(1)) {
            "notifications" -> notifications(r)
            "tickets" -> tickets(r)
            "surveys" -> surveys(r)
            "editor" -> editor(r)
            "marketplace" -> marketplace(r)
            "feelings" -> feelings(r)
            "nia" -> nia(r)
            "eshop" -> eshop(r)
            "sms" -> sms(r)
            "reservation" -> reservation(r)
            "defects" -> defects(r)
            "events" -> if (r.method == "POST" && s.size == 2) {
                events.add(body(r) + ("createdAt" to now()))
                200 to mapOf("msg" to null)
            } else notFound
            "ratings" -> ratings(r)
            else -> feed(r)
        }
        respond(e, result.first, result.second)
    }

    private val notFound: Pair<Int, Any?> get() = 404 to mapOf("title" to "Nenalezeno", "msg" to "Nenalezeno")

    // region notifications

    private fun notifications(r: Req): Pair<Int, Any?> = when {
        r.method == "POST" && r.segments.getOrNull(2) == "token" -> {
            val req = body(r)
            // A device is known by its previous token, then by its OneSignal id; it keeps its id.
            val key = (req["instance_id_old"] as? String)?.takeIf { devices.containsKey(it) }
                ?: devices.entries.firstOrNull { it.value["device_id"] == req["device_id"] && req["device_id"] != "" }?.key
            val device = key?.let { devices.remove(it) } ?: mutableMapOf<String, Any?>("id" to "E${nextId()}")
            device["device_id"] = req["device_id"]
            device["name"] = req["name"]
            devices[(req["instance_id"] as? String) ?: device["id"].toString()] = device
            200 to mapOf("notifResponseBody" to mapOf("deviceInfo" to mapOf("id" to device["id"], "name" to device["name"])))
        }
        r.method == "GET" && r.segments.getOrNull(2) == "config" -> 200 to seed["notifications"]
        else -> notFound
    }

    // endregion

    // region tickets

    @Suppress("UNCHECKED_CAST")
    private val ticketCategories: List<Map<String, Any?>> get() = seed["ticketCategories"] as List<Map<String, Any?>>

    @Suppress("UNCHECKED_CAST")
    private fun applyDraft(ticket: MutableMap<String, Any?>, draft: Map<String, Any?>) {
        draft["title"]?.let { ticket["title"] = it }
        (draft["description"] as? String)?.takeIf { it.isNotEmpty() }?.let { ticket["description"] = it }
        draft["latitude"]?.let { ticket["latitude"] = it }
        draft["longitude"]?.let { ticket["longitude"] = it }
        draft["phoneNumber"]?.let { ticket["phoneNumber"] = it }
        draft["status"]?.let { ticket["status"] = (it as Number).toInt() }
        draft["ticketCategoryId"]?.let { id -> ticket["category"] = ticketCategories.firstOrNull { it["id"] == id } }
        (draft["images"] as? List<Map<String, Any?>>)?.let { images ->
            val urls = (ticket["images"] as? List<String> ?: emptyList()).toMutableList()
            images.forEach { img -> storeFile(img["name"] as? String, img["mimeType"] as? String, img["base64"] as? String)?.let { urls.add(it) } }
            ticket["images"] = urls
        }
    }

    private fun ticketRes(ticket: Map<String, Any?>) = mapOf("msg" to null, "body" to mapOf("ticket" to ticket))

    @Suppress("UNCHECKED_CAST")
    private fun tickets(r: Req): Pair<Int, Any?> {
        val s = r.segments
        val id = s.getOrNull(2)
        return when {
            r.method == "GET" && id == null -> 200 to tickets.values.reversed()
            r.method == "GET" && id == "categories" -> 200 to ticketCategories
            r.method == "POST" && id == "login" -> {
                val f = fields(r)
                val user = (seed["profiUsers"] as List<Map<String, Any?>>).firstOrNull { it["username"] == f["username"] && it["password"] == f["password"] }
                if (user == null) 401 to mapOf("msg" to "Špatné jméno nebo heslo", "data" to null)
                else 200 to mapOf("msg" to null, "data" to user["data"])
            }
            r.method == "GET" && s.size == 3 -> tickets[id]?.let { 200 to ticketRes(it) } ?: notFound
            r.method == "POST" && s.size == 2 -> {
                val draft = body(r)
                if ((draft["title"] as? String).isNullOrBlank() && (draft["description"] as? String).isNullOrBlank()) {
                    return 400 to mapOf("msg" to "Chybí popis", "body" to null)
                }
                val ticket: MutableMap<String, Any?> = linkedMapOf("id" to "T${nextId()}", "status" to 0, "createdAt" to now(), "comments" to emptyList<Any?>(), "images" to emptyList<String>())
                applyDraft(ticket, draft)
                ticket["status"] = 0
                tickets[ticket["id"] as String] = ticket
                200 to ticketRes(ticket)
            }
            r.method == "PUT" && s.size == 3 -> {
                val ticket = tickets[id] ?: return notFound
                applyDraft(ticket, body(r))
                200 to ticketRes(ticket)
            }
            r.method == "POST" && s.size == 4 && s[3] == "comments" -> {
                val ticket = tickets[id] ?: return notFound
                val req = body(r)
                val images = (req["images"] as? List<Map<String, Any?>>)?.mapNotNull {
                    (it["url"] as? String) ?: storeFile(it["name"] as? String, it["mimeType"] as? String, it["base64"] as? String)
                } ?: emptyList()
                val comment = linkedMapOf("id" to "C${nextId()}", "text" to req["text"], "author" to req["userId"], "public" to (req["public"] ?: false), "images" to images, "createdAt" to now())
                ticket["comments"] = (ticket["comments"] as? List<Any?> ?: emptyList()) + comment
                if (req["close"] == true) ticket["status"] = 4
                200 to mapOf("title" to null, "msg" to null)
            }
            else -> notFound
        }
    }

    // endregion

    // region surveys

    @Suppress("UNCHECKED_CAST")
    private fun surveys(r: Req): Pair<Int, Any?> {
        val s = r.segments
        val list = seed["surveys"] as List<Map<String, Any?>>
        fun withStatus(survey: Map<String, Any?>) = survey + ("answerStatus" to if (surveyAnswers.containsKey(survey["id"])) "answered" else null)
        return when {
            r.method == "GET" && s.size == 2 -> 200 to list.map { withStatus(it) }
            r.method == "POST" && s.getOrNull(2) == "old" -> {
                oldSurveys.add(fields(r))
                200 to "OK"
            }
            r.method == "GET" && s.size == 3 -> list.firstOrNull { it["id"] == s[2] }?.let { 200 to withStatus(it) } ?: notFound
            r.method == "POST" && s.size == 4 && s[3] == "answers" -> {
                val survey = list.firstOrNull { it["id"] == s[2] } ?: return notFound
                val answers = json.fromJson(r.text) as? List<Any?> ?: emptyList()
                val questions = survey["questions"] as? List<Map<String, Any?>> ?: emptyList()
                val missing = questions.filter { it["required"] == true }.firstOrNull { q -> answers.none { (it as? Map<*, *>)?.get("id") == q["id"] } }
                if (missing != null) return 400 to mapOf("title" to "Nevyplněno", "msg" to "Povinná otázka: ${missing["title"]}")
                surveyAnswers.getOrPut(s[2]) { ArrayList() }.addAll(answers)
                200 to mapOf("title" to null, "msg" to null)
            }
            else -> notFound
        }
    }

    // endregion

    // region editor

    @Suppress("UNCHECKED_CAST")
    private fun editor(r: Req): Pair<Int, Any?> {
        val s = r.segments
        val userId = r.query["userId"]
        return when {
            r.method == "GET" && s.size == 4 && s[3] == "items" ->
                200 to mapOf("errorCode" to null, "items" to editorItems.values.filter { it["slug"] == s[2] })
            r.method == "POST" && s.size == 4 && s[3] == "items" -> {
                val item = ((body(r)["item"] as? Map<String, Any?>) ?: return 400 to mapOf("errorCode" to 400, "message" to "Chybí položka")).toMutableMap()
                val id = nextId()
                item["id"] = id
                item["slug"] = s[2]
                item["creator"] = item["oneSignalID"]
                item["view_type"] = item["view_type"] ?: item["type"]
                item["attributes"] = storeAttrFiles(item["attributes"])
                editorItems[id] = item
                200 to mapOf("errorCode" to null, "message" to null, "item" to item)
            }
            s.size >= 4 && s[2] == "items" -> {
                val id = s[3].toLongOrNull() ?: return notFound
                val item = editorItems[id] ?: return notFound
                if (item["creator"] != userId) return 403 to mapOf("errorCode" to 403, "message" to "Položka patří jinému uživateli")
                when {
                    r.method == "PUT" && s.size == 4 -> {
                        val update = (body(r)["item"] as? Map<String, Any?>) ?: emptyMap()
                        item.putAll(update.filterKeys { it != "id" && it != "creator" })
                        item["attributes"] = storeAttrFiles(item["attributes"])
                        200 to mapOf("errorCode" to null, "message" to null, "item" to item)
                    }
                    r.method == "DELETE" && s.size == 4 -> {
                        editorItems.remove(id)
                        200 to mapOf("errorCode" to 200, "message" to null)
                    }
                    r.method == "POST" && s.getOrNull(4) == "sell-status" -> {
                        val status = fields(r)["status"]?.toIntOrNull()
                        val attrs = (item["attributes"] as? List<Map<String, Any?>> ?: emptyList()).filter { (it["attribute_type"] as? Number)?.toInt() != 12 }
                        item["attributes"] = attrs + mapOf("attribute_type" to 12, "value" to status?.toString())
                        200 to mapOf("errorCode" to null, "message" to null, "item" to item)
                    }
                    else -> notFound
                }
            }
            else -> notFound
        }
    }

    /** Files posted as base64 in editor attributes are kept and given URLs. */
    @Suppress("UNCHECKED_CAST")
    private fun storeAttrFiles(attrs: Any?): List<Map<String, Any?>> = (attrs as? List<Map<String, Any?>> ?: emptyList()).map { a ->
        val file = a["file"] as? Map<String, Any?> ?: return@map a
        val url = (file["url"] as? String) ?: storeFile(file["name"] as? String, null, file["base64data"] as? String)
        a + ("file" to mapOf("url" to url, "name" to file["name"], "base64data" to null))
    }

    // endregion

    // region marketplace

    @Suppress("UNCHECKED_CAST")
    private fun mpItem(req: MutableMap<String, Any?>): MutableMap<String, Any?> {
        req["images"] = (req["images"] as? List<Map<String, Any?>>)?.map { img ->
            mapOf("id" to (img["id"] ?: nextId()), "url" to ((img["url"] as? String) ?: storeFile(img["name"] as? String, null, img["base64"] as? String)), "name" to img["name"], "base64" to null)
        }
        req["attachments"] = (req["attachments"] as? List<Map<String, Any?>>)?.map { f ->
            mapOf("id" to (f["id"] ?: nextId()), "url" to ((f["url"] as? String) ?: storeFile(f["name"] as? String, "application/gpx+xml", f["base64"] as? String)), "name" to f["name"], "base64" to null)
        }
        req["thumbnailUrl"] = (req["images"] as? List<Map<String, Any?>>)?.firstOrNull()?.get("url")
        return req
    }

    private fun marketplace(r: Req): Pair<Int, Any?> {
        val s = r.segments
        return when {
            r.method == "POST" && s.size == 5 && s[2] == "items" && s[4] == "ratings" -> {
                if (!mpItems.containsKey(s[3].toLongOrNull())) return notFound
                rate("mp-${s[3]}", fields(r))
            }
            r.method == "GET" && s.size == 4 && s[3] == "items" -> 200 to mpItems.values.filter { (it["parent"] as? Map<*, *>)?.get("slug") == s[2] }
            r.method == "POST" && s.size == 3 && s[2] == "items" -> {
                val item = mpItem(body(r))
                if ((item["title"] as? String).isNullOrBlank()) return 200 to mapOf("errorCode" to 400, "message" to "Chybí název", "item" to null)
                val id = nextId()
                item["id"] = id
                mpItems[id] = item
                200 to mapOf("errorCode" to null, "message" to null, "item" to item)
            }
            r.method == "PUT" && s.size == 4 && s[2] == "items" -> {
                val id = s[3].toLongOrNull() ?: return notFound
                if (!mpItems.containsKey(id)) return notFound
                val item = mpItem(body(r))
                item["id"] = id
                mpItems[id] = item
                200 to mapOf("errorCode" to null, "message" to null, "item" to item)
            }
            else -> notFound
        }
    }

    // endregion

    // region feelings

    @Suppress("UNCHECKED_CAST")
    private fun feelings(r: Req): Pair<Int, Any?> {
        val types = seed["feelingTypes"] as List<Map<String, Any?>>
        val device = r.headers["deviceid"] ?: ""
        fun votes(typeId: Any?) = feelings.count { (it["typeId"] as? Number)?.toInt() == (typeId as? Number)?.toInt() && it["device"] == device }
        return when {
            r.method == "GET" && r.segments.getOrNull(2) == "types" -> 200 to types.map { t ->
                val max = (t["maxVoteCount"] as Number).toInt()
                t + ("freeVoteCount" to maxOf(0, max - votes(t["id"])))
            }
            r.method == "POST" && r.segments.size == 2 -> {
                val req = body(r)
                val type = types.firstOrNull { (it["id"] as Number).toInt() == (req["typeId"] as? Number)?.toInt() } ?: return 400 to mapOf("title" to "Chyba", "msg" to "Neznámý pocit")
                if (votes(type["id"]) >= (type["maxVoteCount"] as Number).toInt()) return 400 to mapOf("title" to "Chyba", "msg" to "Vyčerpané hlasy")
                val image = storeFile("feeling.jpg", "image/jpeg", req["image"] as? String)
                feelings.add(req.filterKeys { it != "image" } + mapOf("device" to device, "imageUrl" to image, "createdAt" to now()))
                200 to mapOf("title" to null, "msg" to null)
            }
            else -> notFound
        }
    }

    // endregion

    // region NIA and e-shop

    private fun nia(r: Req): Pair<Int, Any?> {
        val req = body(r)
        val key = req["publicKey"] as? String
        if (key.isNullOrBlank() || (req["acToken"] as? String).isNullOrBlank()) return 401 to mapOf("error" to mapOf("title" to "NIA", "msg" to "Chybí identita NIA"))
        return when (r.segments.getOrNull(2)) {
            "register" -> 200 to niaRegistrations.getOrPut(key) { mutableMapOf("id" to "N${nextId()}", "publicKey" to key) }
            "token" -> {
                niaRegistrations[key] ?: return 401 to mapOf("error" to mapOf("title" to "NIA", "msg" to "Identita není registrovaná"))
                val token = "jwt-${UUID.randomUUID()}"
                niaRegistrations[key]!!["token"] = token
                200 to mapOf("token" to token, "user" to seed["niaUser"])
            }
            else -> notFound
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun eshop(r: Req): Pair<Int, Any?> {
        val token = r.headers["authorization"]?.removePrefix("Bearer ")
        val registration = niaRegistrations.values.firstOrNull { it["token"] == token }
            ?: return 401 to mapOf("error" to mapOf("title" to "Přihlášení", "msg" to "Neplatné přihlášení"))
        val owner = registration["id"]
        val shop = seed["eshop"] as Map<String, Any?>
        val items = eshopItems
        fun myPayments() = payments.filter { it["owner"] == owner }.map { it.filterKeys { k -> k != "owner" && k != "item" } }
        fun withPayments(item: Map<String, Any?>): Map<String, Any?> {
            val itemPayments = payments.filter { it["owner"] == owner && it["item"] == item["id"] }
            val paid = itemPayments.filter { it["state_text"] == "Zaplaceno" }.sumOf { (it["amount"] as Number).toDouble() }
            val price = (item["price"] as? Number)?.toDouble() ?: 0.0
            return item + mapOf("payments" to itemPayments.map { it.filterKeys { k -> k != "owner" && k != "item" } },
                "saldo" to price - paid, "total_saldo" to price - paid, "state" to if (paid >= price) "paid" else if (paid > 0) "partially_paid" else "unpaid",
                // a QR code image the e-shop serves under its own address
                "url" to (item["url"] as? String)?.let { if (it.startsWith("/")) baseUrl + it else it })
        }
        // A new payment stays unpaid: the payment gateway that would pay it is not rebuilt here.
        fun newPayment(amount: Any?, vs: Any?, item: Any?): Map<String, Any?> {
            val id = "P${nextId()}"
            payments.add(mutableMapOf("id" to id, "amount" to amount, "date" to now(), "variable_symbol" to vs, "state_text" to "Nezaplaceno", "owner" to owner, "item" to item))
            return mapOf("data" to mapOf("url" to "$baseUrl/api/eshop/payments/$id"))
        }
        val s = r.segments
        return when {
            r.method == "GET" && s.size == 2 -> 200 to mapOf("shop_categories_list" to shop["shop_categories_list"], "shop_items_list" to items.map { withPayments(it) })
            r.method == "GET" && s.size == 4 && s[2] == "items" -> items.firstOrNull { it["id"] == s[3] }?.let { 200 to withPayments(it) } ?: notFound
            r.method == "POST" && s.size == 5 && s[2] == "items" && s[4] == "buy" -> {
                val item = items.firstOrNull { it["id"] == s[3] } ?: return notFound
                200 to newPayment(item["price"], item["variable_symbol"], item["id"])
            }
            r.method == "POST" && s.getOrNull(2) == "pay" -> {
                val f = fields(r)
                val amount = f["amount"]?.toIntOrNull() ?: return 400 to mapOf("error" to mapOf("title" to "Platba", "msg" to "Chybí částka"))
                200 to newPayment(amount, f["variableSymbol"], null)
            }
            r.method == "GET" && s.size == 3 && s[2] == "payments" -> 200 to myPayments()
            r.method == "GET" && s.size == 4 && s[2] == "payments" -> payments.firstOrNull { it["id"] == s[3] && it["owner"] == owner }?.let { 200 to it.filterKeys { k -> k != "owner" } } ?: notFound
            r.method == "DELETE" && s.size == 3 && s[2] == "payments" -> {
                payments.removeAll { it["owner"] == owner && it["item"] == null }
                200 to mapOf("title" to null, "msg" to null)
            }
            else -> notFound
        }
    }

    @Suppress("UNCHECKED_CAST")
    private val eshopItems: List<Map<String, Any?>>
        get() = (seed["eshop"] as Map<String, Any?>)["shop_items_list"] as List<Map<String, Any?>>

    /** The QR image "qr-<item id>.png" of an e-shop item: its payment (account, price, variable symbol) in SPAYD, as a PNG. */
    private fun eshopQrPng(name: String): ByteArray? {
        val id = Regex("qr-(.+)\\.png").matchEntire(name)?.groupValues?.get(1) ?: return null
        val item = eshopItems.firstOrNull { it["id"] == id } ?: return null
        val text = Payment(item["account_number"] as String?, (item["price"] as Number?)?.toDouble(), item["variable_symbol"] as String?).spayd()
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    // endregion

    // region SMS registration

    private fun sms(r: Req): Pair<Int, Any?> {
        val f = fields(r)
        val phone = f["phone"]?.filter { it.isDigit() || it == '+' }
        if (phone.isNullOrBlank()) return 200 to mapOf("errorCode" to 400, "message" to "Chybí telefonní číslo", "user" to null)
        return when (r.segments.getOrNull(2)) {
            "register" -> {
                // The code goes out by SMS; here it is kept in smsCodes.
                smsCodes[phone] = (1000..9999).random().toString()
                smsUsers[phone] = mutableMapOf("id" to "U${nextId()}", "phone" to phone, "name" to f["name"], "code" to null)
                200 to mapOf("errorCode" to null, "message" to "Kód byl odeslán SMS", "user" to null)
            }
            "verify" -> {
                if (smsCodes[phone] == null || smsCodes[phone] != f["code"]) return 200 to mapOf("errorCode" to 401, "message" to "Neplatný kód", "user" to null)
                val user = smsUsers.getValue(phone)
                user["code"] = f["code"]
                200 to mapOf("errorCode" to null, "message" to null, "user" to user)
            }
            else -> notFound
        }
    }

    // endregion

    // region booking

    @Suppress("UNCHECKED_CAST")
    private fun reservation(r: Req): Pair<Int, Any?> {
        val f = fields(r)
        val booking = seed["booking"] as Map<String, Any?>
        val days = booking["days"] as List<String>
        fun free(date: String?) = (booking["terms"] as List<String>).filter { term -> bookings.none { it["itemId"] == f["itemId"] && it["date"] == date && it["time"] == term } }
        fun attrs(type: Int, values: List<String>) = mapOf("entities" to mapOf("attribute" to values.map { mapOf("type" to type, "value" to it) }), "message" to null)
        // days are given as yyyy-MM-dd, while terms and bookings name the day as d.M.yyyy
        fun dmy(day: String) = day.split('-').let { "${it[2].toInt()}.${it[1].toInt()}.${it[0]}" }
        return when (r.segments.getOrNull(2)) {
            "days" -> 200 to attrs(21, days.filter { d -> free(dmy(d)).isNotEmpty() })
            // a day that is not a booking day has no terms: the answer carries no entities
            "terms" -> 200 to if (days.none { dmy(it) == f["date"] }) mapOf("entities" to null, "message" to null) else attrs(22, free(f["date"]))
            "send" -> {
                if (f["name"].isNullOrBlank() || f["email"].isNullOrBlank() || f["time"].isNullOrBlank()) return 400 to mapOf("message" to "Chybí údaje")
                if (!free(f["date"]).contains(f["time"])) return 409 to mapOf("message" to "Termín je obsazen")
                bookings.add(f)
                200 to attrs(22, listOf(f["time"]!!))
            }
            else -> notFound
        }
    }

    // endregion

    // region ratings

    private fun ratingRes(key: String): Map<String, Any?> {
        val list = ratings[key] ?: emptyList<Map<String, Any?>>()
        return mapOf("average" to if (list.isEmpty()) null else list.map { (it["rating"] as Int).toDouble() }.average(), "count" to list.size, "comments" to list)
    }

    private fun rate(key: String, f: Map<String, String>): Pair<Int, Any?> {
        val stars = f["rating"]?.toIntOrNull()?.takeIf { it in 1..5 } ?: return 400 to mapOf("title" to "Hodnocení", "msg" to "Hodnocení musí být 1 až 5")
        ratings.getOrPut(key) { ArrayList() }.add(mapOf("rating" to stars, "comment" to f["comment"]))
        return 200 to ratingRes(key)
    }

    private fun ratings(r: Req): Pair<Int, Any?> {
        val guid = r.segments.getOrNull(2) ?: return notFound
        return when (r.method) {
            "GET" -> 200 to ratingRes(guid)
            "POST" -> rate(guid, fields(r))
            else -> notFound
        }
    }

    // endregion

    // region old ticketing

    private fun defects(r: Req): Pair<Int, Any?> = when {
        r.method == "GET" && r.segments.getOrNull(2) == "list" -> 200 to defects.filter { it["userId"] == r.query["userId"] }
        r.method == "POST" && r.segments.size == 2 -> {
            val d = body(r)
            d["guid"] = nextId()
            d["state"] = d["state"] ?: "Nový"
            d["date"] = now()
            d["userId"] = d["userId"] ?: r.query["userId"]
            // The photos are kept as files; the defect lists their URLs.
            d["images"] = (d["images"] as? List<Map<String, Any?>>)?.mapNotNull {
                storeFile(it["name"] as? String, it["mimeType"] as? String, it["base64"] as? String)
            } ?: emptyList<String>()
            defects.add(d)
            200 to d
        }
        else -> notFound
    }

    // endregion

    /** The map feeds named by the remote config (bus positions, parking, traffic): data files. */
    @Suppress("UNCHECKED_CAST")
    private fun feed(r: Req): Pair<Int, Any?> {
        if (r.method != "GET") return notFound
        val feeds = seed["feeds"] as Map<String, Any?>
        return feeds[r.path]?.let { 200 to it } ?: notFound
    }

    companion object {
        /** The data files: property "cityguide.stubdata", else stubs/… from /work/main or a module dir. */
        fun findDataDir(): File {
            System.getProperty("cityguide.stubdata")?.let { return File(it) }
            val rel = "stubs/cz/jalmevel/stubserver/data"
            return listOf(File(rel), File("../$rel")).firstOrNull { File(it, "seed.json").exists() } ?: File(rel)
        }

        /** Starts the server (port from the first argument, default any) and keeps it running. */
        @JvmStatic
        fun main(args: Array<String>) {
            val url = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 0)
            println(url)
        }
    }
}
