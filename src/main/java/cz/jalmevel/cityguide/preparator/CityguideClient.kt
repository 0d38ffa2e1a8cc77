/*
 * Builds the Retrofit clients for the app's server APIs and declares the endpoints of each
 * service. One Moshi instance, with the ISO date adapter, converts JSON for every service. A
 * scalars converter placed before Moshi lets String bodies and replies pass as plain text. Two
 * OkHttp clients are built lazily: the base one, and one derived from it that also adds the
 * OneSignal authorization. Each service is created once, on first access, against the base URL as
 * it reads at that moment, so a later change of Config.clientBaseUrl does not reach services
 * already created.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.ServerSetting
import cz.jalmevel.cityguide.model.EshopBuyRes
import cz.jalmevel.cityguide.model.EshopItem
import cz.jalmevel.cityguide.model.EshopPayment
import cz.jalmevel.cityguide.model.EshopRes
import cz.jalmevel.cityguide.model.EshopTokenRes
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.NiaRegisterRes
import cz.jalmevel.cityguide.model.NotifBody
import cz.jalmevel.cityguide.model.NotificationUpdateReq
import cz.jalmevel.cityguide.model.RatingRes
import cz.jalmevel.et_kutils.network.LiveDataCallAdapterFactory
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.tickets.BaseError
import cz.jalmevel.et_kutils.tickets.Survey2
import cz.jalmevel.et_kutils.tickets.Survey2AnswerData
import cz.jalmevel.et_kutils.tickets.Ticket
import cz.jalmevel.et_kutils.tickets.TicketCategory
import cz.jalmevel.et_kutils.tickets.TicketCommentReq
import cz.jalmevel.et_kutils.tickets.TicketDraft
import cz.jalmevel.et_kutils.tickets.TicketProfiLoginRes
import cz.jalmevel.et_kutils.tickets.TicketRes
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** Dates in the JSON of the APIs: ISO 8601 ("2021-05-01T10:00:00Z", also without time or zone). */
class IsoDateAdapter {
    /**
     * A new list of formatters is built on each call, so no SimpleDateFormat instance, a class
     * that is not thread-safe, is shared between concurrent conversions. Every pattern works in
     * UTC, so text without a zone is read as UTC. The patterns run from the most detailed to the
     * plainest.
     */
    private fun formats() = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")
        .map { SimpleDateFormat(it, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }

    /**
     * Always writes the second pattern: seconds with an offset and no milliseconds. A UTC date
     * comes out as "2021-05-01T10:00:00Z", because XXX prints Z for a zero offset. A null date
     * stays null.
     */
    @ToJson
    fun toJson(date: Date?): String? = date?.let { formats()[1].format(it) }

    @FromJson
    fun fromJson(text: String?): Date? {
        // Null, empty or blank text becomes a null Date instead of a parse failure.
        if (text.isNullOrBlank()) return null
        // The first pattern that parses wins. "2021-05-01T10:00:00Z" fails the first pattern,
        // which needs ".SSS", and matches the second. "2021-05-01" fails the first four patterns
        // and matches the last.
        for (f in formats()) {
            try {
                // parse(String) needs only the start of the text to match and ignores any trailing
                // characters.
                return f.parse(text)
            } catch (e: Exception) {
            }
        }
        // When no pattern fits, the field becomes null and the whole response still deserialises.
        return null
    }
}

/**
 * The clients of the app's server APIs. Every API lives under Config.clientBaseUrl; the content
 * feed and URLs given by the remote config are fetched through getInstance().import(url).
 */
object CityguideClient {

    /**
     * Moshi asks adapters in the order they were added, so Date fields use IsoDateAdapter before
     * the reflective Kotlin factory handles the remaining classes.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(IsoDateAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Retrofit rejects a base URL that does not end in "/". Trimming first and then appending one
     * slash turns both "…/api" and "…/api//" into "…/api/". Relative endpoint paths such as
     * "api/tickets" then resolve under it.
     */
    private val baseUrl: String
        get() = c.clientBaseUrl.trimEnd('/') + "/"

    /** Device headers (DeviceId, InstanceIdOld, CustomerId, EId) go with every call. */
    private val okHttpClient: OkHttpClient by lazy {
        // Application interceptors run in the order they are added, so ServerSetting.interceptor
        // sees each request after AuthByIdInterceptor has added its headers.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(AuthByIdInterceptor())
            // Absolute urls (remote config, @Url) go to the local server when one is set.
            .addInterceptor(ServerSetting.interceptor)
            .build()
    }

    /** The APIs that authorise the device by its OneSignal id ("Authorization: Api <id>"). */
    private val oneSignalAuthClient: OkHttpClient by lazy {
        // newBuilder keeps the base client's timeouts and both interceptors and shares its
        // connection pool; the OneSignal interceptor runs after them.
        okHttpClient.newBuilder()
            .addInterceptor(OneSignalAuthInterceptor())
            .build()
    }

    /**
     * Retrofit tries converter factories in order. The scalars factory therefore claims String and
     * primitive bodies and replies, such as the import feed, and everything else goes to Moshi.
     */
    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(LiveDataCallAdapterFactory())
        .build()

    /**
     * The lazy delegate is synchronised by default, so concurrent first calls still create a
     * single service.
     */
    private val service: CityguideService by lazy { retrofit(okHttpClient).create(CityguideService::class.java) }

    /**
     * Every call returns the same service instance.
     */
    fun getInstance(): CityguideService = service

    /**
     * Uses the base client, so these calls carry no OneSignal authorization.
     */
    val notificationInstance: NotificationService by lazy { retrofit(okHttpClient).create(NotificationService::class.java) }

    /**
     * Built on the OneSignal-authorised client, like the survey, editor, marketplace and feelings
     * services below.
     */
    private val ticketProfiService: TicketService by lazy { retrofit(oneSignalAuthClient).create(TicketService::class.java) }

    fun getTicketProfiInstance(): TicketService = ticketProfiService

    val surveyInstance: SurveyService by lazy { retrofit(oneSignalAuthClient).create(SurveyService::class.java) }

    val editorInstance: EditorService by lazy { retrofit(oneSignalAuthClient).create(EditorService::class.java) }

    val marketplaceInstance: MarketplaceService by lazy { retrofit(oneSignalAuthClient).create(MarketplaceService::class.java) }

    val feelingsInstance: FeelingsService by lazy { retrofit(oneSignalAuthClient).create(FeelingsService::class.java) }

    /**
     * Uses the base client. The e-shop calls pass their own Authorization header as a parameter
     * instead.
     */
    val niaInstance: NiaService by lazy { retrofit(okHttpClient).create(NiaService::class.java) }

    val smsInstance: SmsRegistrationService by lazy { retrofit(okHttpClient).create(SmsRegistrationService::class.java) }
}

/** Plain URLs (content feed, promo, old ticketing list) and the booking forms. */
interface CityguideService {
    @GET
    fun import(@Url url: String): LiveData<ApiResponse<String>>

    /** The ratings of an item (by its ET guid). */
    @GET("api/ratings/{guid}")
    fun getRating(@Path("guid") guid: String): LiveData<ApiResponse<RatingRes>>

    @Multipart
    @POST
    fun getBookingDates(@Url url: String,
                        @Part("cinnostId") cinnostId: RequestBody,
                        @Part("poboId") poboId: RequestBody?,
                        @Part("itemId") itemId: RequestBody): LiveData<ApiResponse<BookingResp>>

    /**
     * Asks for the terms of one date; the date part is sent as the caller builds it.
     */
    @Multipart
    @POST
    fun getBookingTerms(@Url url: String,
                        @Part("cinnostId") cinnostId: RequestBody,
                        @Part("poboId") poboId: RequestBody?,
                        @Part("date") date: RequestBody,
                        @Part("itemId") itemId: RequestBody): LiveData<ApiResponse<BookingResp>>

    /**
     * Only poboId and phone may be null; the other parts are always sent.
     */
    @Multipart
    @POST
    fun sendBooking(@Url url: String,
                    @Part("cinnostId") cinnostId: RequestBody,
                    @Part("poboId") poboId: RequestBody?,
                    @Part("name") name: RequestBody,
                    @Part("email") email: RequestBody,
                    @Part("phone") phone: RequestBody?,
                    @Part("date") date: RequestBody,
                    @Part("time") time: RequestBody,
                    @Part("itemId") itemId: RequestBody): LiveData<ApiResponse<BookingResp>>

    /** Rates an item (its ET guid): 1-5 stars and an optional comment (RatingDialogFragment). */
    @FormUrlEncoded
    @POST("api/ratings/{guid}")
    fun sendRating(@Path("guid") guid: String,
                   @Field("rating") rating: Int,
                   @Field("comment") comment: String?): LiveData<ApiResponse<BaseError>>
}

/**
 * Token and notification config calls, both on the base client.
 */
interface NotificationService {
    /**
     * Returns a plain Call, so the caller decides whether to execute it synchronously or enqueue
     * it.
     */
    @POST("api/notifications/token")
    fun updateToken(@Body req: NotificationUpdateReq): Call<NotificationUpdateRes>

    @GET("api/notifications/config")
    fun notificationConfig(): LiveData<ApiResponse<NotifBody>>
}

/**
 * Ticket calls, sent through the OneSignal-authorised client.
 */
interface TicketService {
    @GET("api/tickets")
    fun getTickets(): LiveData<ApiResponse<List<Ticket>>>

    @GET("api/tickets/{id}")
    fun getTicket(@Path("id") id: String): LiveData<ApiResponse<TicketRes>>

    @GET("api/tickets/categories")
    fun getCategories(): LiveData<ApiResponse<List<TicketCategory>>>

    /**
     * The draft is sent as a JSON body; editTicket sends the same draft shape to the ticket's id.
     */
    @POST("api/tickets")
    fun createTicket(@Body draft: TicketDraft): LiveData<ApiResponse<TicketRes>>

    @PUT("api/tickets/{id}")
    fun editTicket(@Path("id") id: String, @Body draft: TicketDraft): LiveData<ApiResponse<TicketRes>>

    /** The professional (city staff) login; its data carries the rights in the ticket detail. */
    @FormUrlEncoded
    @POST("api/tickets/login")
    fun login(@Field("username") username: String, @Field("password") password: String): LiveData<ApiResponse<TicketProfiLoginRes>>

    @POST("api/tickets/{id}/comments")
    fun createCommentForTickets(@Path("id") id: String, @Body comment: TicketCommentReq): LiveData<ApiResponse<BaseError>>
}

/**
 * The old form survey and the newer surveys, all through the OneSignal-authorised client.
 */
interface SurveyService {
    /** The old survey: the answers go as a form to the URL from the remote config. */
    @FormUrlEncoded
    @POST
    fun sendSurvey(@Url url: String,
                   @Field("email") email: String,
                   @Field("title") title: String,
                   @FieldMap answers: Map<String, String>,
                   @Field("endTime") endTime: String,
                   @Field("userId") userId: String?): LiveData<ApiResponse<String>>

    /**
     * The newer surveys are read from the base URL, unlike sendSurvey, which posts to a given URL.
     */
    @GET("api/surveys")
    fun getSurveys(): LiveData<ApiResponse<List<Survey2>>>

    @GET("api/surveys/{id}")
    fun getSurvey(@Path("id") id: String): LiveData<ApiResponse<Survey2>>

    /**
     * The answers go as a JSON array in the body.
     */
    @POST("api/surveys/{id}/answers")
    fun sendAnswer(@Path("id") id: String, @Body answers: List<Survey2AnswerData>): LiveData<ApiResponse<BaseError>>
}

/**
 * Editor calls: items are listed and created under a section slug, then addressed by their numeric
 * id.
 */
interface EditorService {
    @GET("api/editor/{slug}/items")
    fun getItems(@Path("slug") slug: String, @Query("userId") userId: String?): LiveData<ApiResponse<EditorItemsResponse>>

    @POST("api/editor/{slug}/items")
    fun createItem(@Path("slug") slug: String, @Body body: EditorItemRequestContainer): LiveData<ApiResponse<EditorSingleItemResponse>>

    @PUT("api/editor/items/{id}")
    fun updateItem(@Path("id") id: Int, @Query("userId") userId: String?, @Body body: EditorItemRequestContainer): LiveData<ApiResponse<EditorSingleItemResponse>>

    @DELETE("api/editor/items/{id}")
    fun deleteItem(@Path("id") id: Int, @Query("userId") userId: String?): LiveData<ApiResponse<EditorErrorResponse>>

    /**
     * The status goes as a form field while userId stays in the query.
     */
    @FormUrlEncoded
    @POST("api/editor/items/{id}/sell-status")
    fun changeSellStatus(@Path("id") id: Int, @Query("userId") userId: String?, @Field("status") status: Int): LiveData<ApiResponse<EditorSingleItemResponse>>
}

/**
 * Marketplace calls address items by a Long id, unlike the editor's Int id.
 */
interface MarketplaceService {
    @GET("api/marketplace/{slug}/items")
    fun getItems(@Path("slug") slug: String): LiveData<ApiResponse<List<MPItem>>>

    @POST("api/marketplace/items")
    fun createItem(@Body item: MPItem): LiveData<ApiResponse<MPItemResponse>>

    @PUT("api/marketplace/items/{id}")
    fun editItem(@Path("id") id: Long, @Body item: MPItem): LiveData<ApiResponse<MPItemResponse>>

    @FormUrlEncoded
    @POST("api/marketplace/items/{id}/ratings")
    fun rate(@Path("id") id: Long, @Field("rating") stars: Int, @Field("comment") comment: String?): LiveData<ApiResponse<RatingRes>>
}

/**
 * Feeling types and sending a feeling, through the OneSignal-authorised client.
 */
interface FeelingsService {
    @GET("api/feelings/types")
    fun feelingTypes(): LiveData<ApiResponse<List<FeelingType>>>

    @POST("api/feelings")
    fun sendFeeling(@Body feeling: FeelingReq): LiveData<ApiResponse<BaseError>>
}

/** The e-shop behind the NIA identity: calls carry the JWT token from the NIA login. */
interface NiaService {
    /**
     * register and token send the same request type and differ only in the reply.
     */
    @POST("api/nia/register")
    fun register(@Body req: NiaRegisterReq): LiveData<ApiResponse<NiaRegisterRes>>

    @POST("api/nia/token")
    fun token(@Body req: NiaRegisterReq): LiveData<ApiResponse<EshopTokenRes>>

    /**
     * The caller passes the whole header value; Retrofit sends it unchanged.
     */
    @GET("api/eshop")
    fun eshop(@Header("Authorization") auth: String): LiveData<ApiResponse<EshopRes>>

    @GET("api/eshop/items/{id}")
    fun eshopItem(@Header("Authorization") auth: String, @Path("id") id: String): LiveData<ApiResponse<EshopItem>>

    @POST("api/eshop/items/{id}/buy")
    fun buy(@Header("Authorization") auth: String, @Path("id") id: String): LiveData<ApiResponse<EshopBuyRes>>

    /**
     * The amount and variable symbol go as form fields next to the Authorization header.
     */
    @FormUrlEncoded
    @POST("api/eshop/pay")
    fun pay(@Header("Authorization") auth: String, @Field("amount") amount: Int, @Field("variableSymbol") variableSymbol: String): LiveData<ApiResponse<EshopBuyRes>>

    @GET("api/eshop/payments")
    fun payments(@Header("Authorization") auth: String): LiveData<ApiResponse<List<EshopPayment>>>

    @DELETE("api/eshop/payments")
    fun deletePayments(@Header("Authorization") auth: String): LiveData<ApiResponse<BaseError>>
}

/**
 * Phone registration in two calls: register, then verify with the code.
 */
interface SmsRegistrationService {
    @FormUrlEncoded
    @POST("api/sms/register")
    fun register(@Field("phone") phone: String, @Field("name") name: String?): LiveData<ApiResponse<SMSRegistrationResp>>

    @FormUrlEncoded
    @POST("api/sms/verify")
    fun verify(@Field("phone") phone: String, @Field("code") code: String): LiveData<ApiResponse<SMSRegistrationResp>>
}
