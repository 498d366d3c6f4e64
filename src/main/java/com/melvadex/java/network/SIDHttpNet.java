/*
 * Builds JSON or zip request bodies for an identity-verification HTTP API and runs them
 * synchronously through one shared OkHttpClient, wrapping every outcome in an SIDResponse. Each
 * public method either fills a JSONObject from its parameters or parses a caller-supplied JSON
 * string and amends it. It then appends an endpoint name to the base URL and passes the Request to
 * sendRequest, which turns I/O failures into a response with code -1 instead of throwing. The
 * three consent methods share doConsent and differ only in the optional session id, mode and OTP
 * they send and the sub-path they hit. The upload methods instead PUT to an absolute link supplied
 * by the caller.
 */
package com.melvadex.java.network;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * SIDHttpNet creates and executes network requests that communicate with the Smile Identity API
 * servers. There are two versions of the request methods available. The first method is the
 * simplest of  the methods and requires no knowledge of json data structures. The second method
 * uses a
 * json string formatted to use for the http request.
 */
@SuppressWarnings({"WeakerAccess"})
public class SIDHttpNet {
    private static final String TEST_ENV_BASE_URL = "https://testapi.melvadex.com/v1/";
    private static final String PROD_ENV_BASE_URL = "https://api.melvadex.com/v1/";
    // Timeout values in seconds; they apply only through getDefaultClientBuilder, so a client
    // built from a caller's own builder keeps that builder's timeouts.
    private static final long DEFAULT_CONNECT_TIMEOUT_S = 30;
    private static final long DEFAULT_READ_TIMEOUT_S = 60;
    private static final long DEFAULT_WRITE_TIMEOUT_S = 30;
    // Number of guarded attempts the retry interceptor makes before one final unguarded attempt,
    // so a single request can go out up to four times.
    private static final int DEFAULT_RETRY_COUNT = 3;

    // Media type for both upload variants: the zipped multipart part and the raw file body.
    private static final MediaType MEDIA_TYPE_ZIP = MediaType.parse("application/zip");

    // Http response json keys
    public static final String RESPONSE_SUCCESS_KEY = "successful";
    public static final String RESPONSE_CODE_KEY = "code";
    public static final String RESPONSE_PAYLOAD_KEY = "payload";

    // Consent response keys

    // Initialise consent response keys
    public static final String SESSION_ID_KEY = "session_id";
    // Select mode
    public static final String OTP_MODE_KEY = "mode";
    // OTP token
    public static final String OTP_KEY = "otp";
    // Json request tag keys
    public static final String TOTP_CONSENT_CALL = "totp_consent";
    public static final String SEC_KEY = "sec_key";
    public static final String SIGNATURE_KEY = "signature";
    public static final String ENROLLMENT_KEY = "enrollment";
    public static final String ID_PRESENT_KEY = "id_present";
    public static final String USER_ID_KEY = "user_id";
    public static final String JOB_TYPE_KEY = "job_type";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String AUTH_TOKEN_KEY = "auth_token";
    public static final String IS_PRODUCTION_KEY = "production";
    // Private key sent only by doAuth, alongside the public keys.
    private static final String UPDATE_ENROLLED_IMAGE = "update_enrolled_image";
    public static final String JOB_ID_KEY = "job_id";
    public static final String FILE_NAME_KEY = "file_name";
    public static final String SMILE_CLIENT_ID_KEY = "smile_client_id";
    public static final String PARTNER_PARAMS_KEY = "partner_params";
    public static final String MODEL_PARAMS_KEY = "model_parameters";
    public static final String CONSENT_INFORMATION_KEY = "consent_information";
    public static final String CONSENTED_KEY = "consented";
    public static final String CONSENTED_KEY_PERSONAL_DETAILS = "personal_details";
    public static final String CONSENTED_KEY_CONTACT_INFO = "contact_information";
    public static final String CONSENTED_KEY_DOCUMENT_INFO = "document_information";
    public static final String CALLBACK_URL_KEY = "callback_url";
    public static final String PARTNER_ID_KEY = "partner_id";
    public static final String IMAGE_LINKS_KEY = "image_links";
    public static final String HISTORY_KEY = "history";
    public static final String COUNTRY_CODE_KEY = "country";
    public static final String ID_TYPE_KEY = "id_type";
    public static final String ID_NUMBER_KEY = "id_number";
    public static final String ERRORS_KEY = "errors";
    public static final String USER_ERRORS_KEY = "user_errors";
    public static final String SUCCESS_KEY = "success";
    public static final String SOURCE_KEY = "source_sdk";
    public static final String SOURCE_VERSION_KEY = "source_sdk_version";

    // Endpoint segments have no leading slash and are joined to baseUrl by plain concatenation, so
    // baseUrl must end with a slash.
    public static final String AUTH_SMILE_CALL = "auth_smile";
    public static final String SERVICES_CALL = "services";
    public static final String UPLOAD_CALL = "upload";
    public static final String JOB_STATUS_CALL = "job_status";
    public static final String VERIFY_CALL = "verify";
    public static final String ID_VERIFICATION_CALL = "id_verification";

    // doAuth always sends this flag, but getUploadLink adds it only for job type 6.
    private static final String KEY_USE_ENROLLED_IMAGE = "use_enrolled_image";

    // Endpoint method constants
    public static final String HTTP_GET_METHOD = "GET";
    public static final String HTTP_POST_METHOD = "POST";

    // Built once in the constructor and shared by every request, so its interceptors and timeouts
    // govern all calls from this instance.
    private final OkHttpClient client;
    // Prefix for every endpoint except uploads; for example, a base ending in v1/ plus services
    // gives a URL ending in v1/services.
    private final String baseUrl;


    // ===================== Constructors ================================================ //

    public SIDHttpNet(String baseUrl) {
        // Uses the default builder, which supplies the timeouts and the server-error retry
        // interceptor.
        this(baseUrl, getDefaultClientBuilder());
    }

    // The builder is built as given, so the retry interceptor is present only if the caller
    // started from getDefaultClientBuilder.
    public SIDHttpNet(String baseUrl, OkHttpClient.Builder builder) {
        this.baseUrl = baseUrl;
        client = builder.build();
    }

    // ===================== Auth ======================================================== //
    @SuppressWarnings("SameParameterValue")
    public SIDResponse doAuth(final boolean isEnrolling,
                              final int jobType,
                              @NotNull final String jobId,
                              @Nullable final String userId,
                              @NotNull final String partnerId,
                              final String authToken,
                              final String countryCode,
                              final String idType,
                              final boolean isProduction,
                              final boolean isIdPresent,
                              final boolean updateEnrolledImage,
                              final boolean useEnrolledImage) throws TimeoutException {

        // Delegates with the signature flag set to false.
        return doAuth(isEnrolling, jobType, jobId, userId, partnerId, authToken, countryCode, idType,
                isProduction, isIdPresent, updateEnrolledImage, useEnrolledImage, false);

    }

    @SuppressWarnings("SameParameterValue")
    public SIDResponse doAuth(final boolean isEnrolling,
                              final int jobType,
                              @NotNull final String jobId,
                              @Nullable final String userId,
                              @NotNull final String partnerId,
                              final String authToken,
                              final String countryCode,
                              final String idType,
                              final boolean isProduction,
                              final boolean isIdPresent,
                              final boolean updateEnrolledImage,
                              final boolean useEnrolledImage,
                              final boolean returnSignature
    ) throws TimeoutException {

        // Double-brace initialisation: an anonymous JSONObject subclass whose instance initialiser
        // fills the map from the final parameters.
        JSONObject json = new JSONObject() {
            {
                put(ENROLLMENT_KEY, isEnrolling);
                put(ID_PRESENT_KEY, isIdPresent);
                // user_id is left out entirely when null or empty rather than sent as null.
                if (userId != null && !userId.isEmpty()) {
                    put(USER_ID_KEY, userId);
                }
                put(JOB_ID_KEY, jobId);
                put(JOB_TYPE_KEY, jobType);
                put(COUNTRY_CODE_KEY, countryCode);
                put(ID_TYPE_KEY, idType);
                // The timestamp is taken when the request is built, in milliseconds since the
                // epoch.
                put(TIMESTAMP_KEY, System.currentTimeMillis());
                put(AUTH_TOKEN_KEY, authToken);
                // The signature key carries the boolean returnSignature flag, not a signature
                // value.
                put(SIGNATURE_KEY, returnSignature);
                put(IS_PRODUCTION_KEY, isProduction);
                put(UPDATE_ENROLLED_IMAGE, updateEnrolledImage);
                put(KEY_USE_ENROLLED_IMAGE, useEnrolledImage);
                put(PARTNER_ID_KEY, partnerId);
            }
        };
        // post() sets the method to POST with the JSON body; the URL is the base plus auth_smile.
        final Request request = new Request.Builder() {
            {
                post(jsonRequestBody(json));
                url(new StringBuilder(baseUrl).append(AUTH_SMILE_CALL).toString());
            }
        }.build();

        return sendRequest(request);
    }

    // ===================== Fetch Services List ========================================= //

    public SIDResponse getServices() throws TimeoutException {
        // No method is set, so the Request.Builder default of GET is used and no body is sent.
        final Request request = new Request.Builder() {
            {
                url(new StringBuilder(baseUrl).append(SERVICES_CALL).toString());
            }
        }.build();

        return sendRequest(request);
    }

    // rawJsonString must parse to a JSON object holding a partner_params object; otherwise a
    // ParseException, ClassCastException or NullPointerException leaves this method, unlike
    // network failures, which come back as a code -1 response.
    public SIDResponse getUploadLink(String rawJsonString,
                                     int jobType,
                                     String filename,
                                     String callbackUrl,
                                     Map<String, String> extraPartnerParams,
                                     boolean useEnrolledImage,
                                     String sourceSDK,
                                     String version,
                                     boolean consented) throws Exception {

        final JSONObject jsonObject = (JSONObject) new JSONParser().parse(rawJsonString);
        jsonObject.put(FILE_NAME_KEY, filename);
        // model_parameters is always replaced with an empty object, discarding any value from the
        // incoming JSON.
        jsonObject.put(MODEL_PARAMS_KEY, new JSONObject());
        jsonObject.put(SOURCE_KEY, sourceSDK);
        jsonObject.put(SOURCE_VERSION_KEY, version);


        // All three consent categories receive the same consented value, so consent is all or
        // nothing.
        JSONObject consentInformationObj = new JSONObject();
        JSONObject consentObj = new JSONObject();
        consentObj.put(CONSENTED_KEY_PERSONAL_DETAILS, consented);
        consentObj.put(CONSENTED_KEY_CONTACT_INFO, consented);
        consentObj.put(CONSENTED_KEY_DOCUMENT_INFO, consented);

        consentInformationObj.put(CONSENTED_KEY, consentObj);

        jsonObject.put(CONSENT_INFORMATION_KEY, consentInformationObj);

        // The callback URL is added only when non-empty; otherwise any callback_url already in the
        // parsed JSON is kept.
        if (callbackUrl != null && !callbackUrl.isEmpty()) {
            jsonObject.put(CALLBACK_URL_KEY, callbackUrl);
        }

        // Only job type 6 sends the enrolled image flag
        if (jobType == 6) {
            jsonObject.put(KEY_USE_ENROLLED_IMAGE, useEnrolledImage);
        }

        //discard if exits
        jsonObject.remove(USER_ERRORS_KEY);
        // Together with user_errors above, strips error and success fields so they are never sent
        // in the request body, whether present or not.
        jsonObject.remove(ERRORS_KEY);
        jsonObject.remove(SUCCESS_KEY);

        ((JSONObject) jsonObject.get(PARTNER_PARAMS_KEY)).put(JOB_TYPE_KEY, jobType);
        // Extra partner params are merged after job_type is set, so an entry keyed job_type
        // overwrites it; for example, job_type "1" replaces the integer 6 with the string "1".
        addMapToJson((JSONObject) jsonObject.get(PARTNER_PARAMS_KEY), extraPartnerParams);
        return sendRequest(new Request.Builder() {
            {
                post(jsonRequestBody(jsonObject));
                url(baseUrl + UPLOAD_CALL);
            }
        }.build());
    }

    // ===================== File Upload ================================================= //

    public SIDResponse upload(String uploadLink, String jsonString, String filename, @Nullable final UploadListener listener) throws TimeoutException, ParseException {
        // jsonString must be a JSON object; it is zipped in memory with Utilities.zipUpFile and
        // sent as a multipart part named file under the given filename.
        final JSONObject json = (JSONObject) new JSONParser().parse(jsonString);
        // Build upload request from the zipped json. UploadRequestBody.class is a
        // RequestBody which is required to track upload progress
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename, RequestBody.create(MEDIA_TYPE_ZIP, Utilities.zipUpFile(json).toByteArray())).build();

        // uploadLink is used verbatim, so baseUrl plays no part, and the method is PUT, not POST.
        final Request request = new Request.Builder() {
            {
                url(uploadLink);
                put(new UploadRequestBody(requestBody, listener));
            }
        }.build();
        return sendRequest(request);
    }

    // Sends the file unchanged as the raw PUT body rather than as a multipart form.
    public SIDResponse upload(String uploadLink, File file, @Nullable final UploadListener listener) throws TimeoutException {
        final RequestBody requestBody = RequestBody.create(MEDIA_TYPE_ZIP, file);
        final Request request = new Request.Builder() {
            {
                url(uploadLink);
                // Sets the content-type header explicitly in addition to the body's zip media
                // type.
                addHeader("content-type", "application/zip");
                put(new UploadRequestBody(requestBody, listener));
            }
        }.build();
        return sendRequest(request);
    }

    // ===================== Job Status Check ============================================ //

    public SIDResponse checkJobStatus(@NotNull final String secKey,
                                      final long timeStamp,
                                      @NotNull final String userId,
                                      @NotNull final String jobId,
                                      @NotNull final String partnerId) throws TimeoutException {
        // Asks for both image links and history by default.
        return checkJobStatus(secKey, timeStamp, userId, jobId, partnerId, true, true);
    }

    public SIDResponse checkJobStatus(final String secKey,
                                      final long timeStamp,
                                      final String userId,
                                      final String jobId,
                                      final String partnerId,
                                      final boolean includeImageLinks,
                                      final boolean includeHistory) throws TimeoutException {
        JSONObject json = new JSONObject() {
            {
                put(TIMESTAMP_KEY, timeStamp);
                put(SEC_KEY, secKey);
                put(USER_ID_KEY, userId);
                put(JOB_ID_KEY, jobId);
                put(PARTNER_ID_KEY, partnerId);
                // Sent as the strings "true" or "false", whereas the raw-JSON overload sends real
                // JSON booleans for the same keys.
                put(IMAGE_LINKS_KEY, (includeImageLinks + "").toLowerCase());
                put(HISTORY_KEY, (includeHistory +"").toLowerCase());
            }
        };

        final Request request = new Request.Builder() {
            {
                post(jsonRequestBody(json));
                url(new StringBuilder(baseUrl).append(JOB_STATUS_CALL).toString());
            }
        }.build();

        return sendRequest(request);
    }

    // Expects a top-level partner_params object carrying user_id and job_id; smile_client_id is
    // copied to partner_id, which becomes null when that key is absent.
    public SIDResponse checkJobStatus(String rawJsonString) throws Exception {
        final JSONObject jsonObject = (JSONObject) new JSONParser().parse(rawJsonString);
        jsonObject.put(IMAGE_LINKS_KEY, true);
        jsonObject.put(HISTORY_KEY, true);

        //discard if exits
        jsonObject.remove(USER_ERRORS_KEY);
        jsonObject.remove(ERRORS_KEY);
        jsonObject.remove(SUCCESS_KEY);

        // A missing partner_params makes params null, so the next line throws a
        // NullPointerException.
        JSONObject params = (JSONObject) jsonObject.get(PARTNER_PARAMS_KEY);
        jsonObject.put(USER_ID_KEY, params.get(USER_ID_KEY));
        jsonObject.put(JOB_ID_KEY, params.get(JOB_ID_KEY));
        jsonObject.put(PARTNER_ID_KEY, jsonObject.get(SMILE_CLIENT_ID_KEY));
        return sendRequest(new Request.Builder() {
            {
                url(baseUrl + JOB_STATUS_CALL);
                post(jsonRequestBody(jsonObject));
            }
        }.build());

    }

    // ===================== ID Verification ============================================= //


    public SIDResponse verifyID(
            String rawJsonString,
            String partnerId,
            int jobType,
            String countryCode,
            String idType,
            String idNumber,
            Map<String,String> extraPartnerParams,
            Map<String,String> extraIdParams,
            String sourceSDK,
            String version) throws Exception {

        // Delegates with isBasicKYC false, so the id_verification endpoint is used.
        return verifyID(rawJsonString,partnerId,jobType,countryCode,
                idType, idNumber, extraPartnerParams,
                extraIdParams, false,sourceSDK,version);
    }

    public SIDResponse verifyID(
            String rawJsonString,
            String partnerId,
            int jobType,
            String countryCode,
            String idType,
            String idNumber,
            Map<String,String> extraPartnerParams,
            Map<String,String> extraIdParams,
            boolean isBasicKYC,
            String sourceSDK,
            String version) throws Exception {


        // Parameters are written over any same-named keys already in the parsed JSON.
        final JSONObject jsonObject = (JSONObject) new JSONParser().parse(rawJsonString);
        jsonObject.put(PARTNER_ID_KEY, partnerId);
        jsonObject.put(COUNTRY_CODE_KEY, countryCode);
        jsonObject.put(ID_TYPE_KEY, idType);
        jsonObject.put(ID_NUMBER_KEY, idNumber);
        jsonObject.put(SOURCE_KEY, sourceSDK);
        jsonObject.put(SOURCE_VERSION_KEY, version);

        ((JSONObject) jsonObject.get(PARTNER_PARAMS_KEY)).put(JOB_TYPE_KEY, jobType);

        addMapToJson((JSONObject) jsonObject.get(PARTNER_PARAMS_KEY), extraPartnerParams);
        // Extra ID params go to the top level after the fixed fields, so an entry such as country
        // or id_number overrides the argument set above.
        addMapToJson(jsonObject, extraIdParams);

        String url = baseUrl;
        if (isBasicKYC) {
            // String.replace swaps every occurrence of v1 in the base; for example, a base ending
            // in v1/ becomes one ending in v2/verify.
            url = url.replace("v1", "v2") +  VERIFY_CALL;
        } else {
            url = url + ID_VERIFICATION_CALL;
        }

        // The anonymous Request.Builder subclass can capture only effectively final locals, so the
        // reassigned url is copied here.
        final String finalUrl = url;
        return sendRequest(new Request.Builder() {
            {
                url(finalUrl);
                post(jsonRequestBody(jsonObject));
            }
        }.build());
    }

    // ===================== Helper Functions ============================================ //

    private void addMapToJson(JSONObject json, Map<String, String> map) {
        // A null or empty map leaves json untouched, and later entries replace existing keys of
        // the same name.
        if (map == null || map.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
    }


    // Public and static so callers can adjust the returned builder before passing it to the
    // two-argument constructor.
    public static OkHttpClient.Builder getDefaultClientBuilder() {

        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_WRITE_TIMEOUT_S, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_READ_TIMEOUT_S, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    // Retry on server errors and failures, then make one final attempt
                    Request request = chain.request();
                    // Each guarded attempt swallows exceptions and retries on 5xx; for example,
                    // three 503 replies lead to a fourth, final call whose result is returned as
                    // is.
                    for (int tryCount = 0; tryCount < DEFAULT_RETRY_COUNT; tryCount++) {
                        try {
                            Response response = chain.proceed(request);
                            // Server errors are closed before retrying so their connection is
                            // released, while 4xx and success responses are returned at once.
                            if (response.code() >= 500) {
                                response.close();
                                continue;
                            }
                            return response;
                        } catch (Exception ignored) {
                        }
                    }
                    // Reached after all guarded attempts fail; whatever this call returns or
                    // throws reaches sendRequest, even a 5xx.
                    return chain.proceed(request);
                });
    }

    // Sends no session id, mode or OTP, so the request goes to the bare totp_consent endpoint.
    public SIDResponse consentInit(String signature,
                                   String timeStamp,
                                   String country,
                                   String idType,
                                   String idNumber,
                                   String partnerId) throws TimeoutException {
        return doConsent(signature, timeStamp, country, idType, idNumber,
                partnerId, null, null, null, ConsentStep.REQUEST_MODES);
    }

    // Adds the session id and chosen mode and targets the mode sub-path.
    public SIDResponse consentSelectMode(String signature,
                                         String timeStamp,
                                         String country,
                                         String idType,
                                         String idNumber,
                                         String partnerId,
                                         String sessionId,
                                         String mode) throws TimeoutException {
        return doConsent(signature, timeStamp, country, idType, idNumber,
                partnerId, sessionId, mode, null, ConsentStep.SELECT_MODE);
    }

    // Adds the OTP as well and targets the otp sub-path.
    public SIDResponse consentSubmitOTP(String signature,
                                        String timeStamp,
                                        String country,
                                        String idType,
                                        String idNumber,
                                        String partnerId,
                                        String sessionId,
                                        String mode,
                                        String otp) throws TimeoutException {
        return doConsent(signature, timeStamp, country, idType, idNumber,
                partnerId, sessionId, mode, otp, ConsentStep.CONFIRM_OTP);
    }

    // Shared body for the three consent steps: builds the JSON, picks the sub-path from step, and
    // POSTs to the base URL plus that path.
    private SIDResponse doConsent(String signature,
                                  String timeStamp,
                                  String country,
                                  String idType,
                                  String idNumber,
                                  String partnerId,
                                  String sessionId,
                                  String mode,
                                  String otp,
                                  ConsentStep step) throws TimeoutException {

        JSONObject json = new JSONObject() {
            {
                put(SIGNATURE_KEY, signature);
                put(TIMESTAMP_KEY, timeStamp);
                put(COUNTRY_CODE_KEY, country);
                put(ID_TYPE_KEY, idType);
                put(ID_NUMBER_KEY, idNumber);
                put(PARTNER_ID_KEY, partnerId);
                // Session id, mode and OTP are included only when non-empty, so the null values
                // passed by consentInit never appear as keys.
                if (sessionId != null && !sessionId.isEmpty()) {
                    put(SESSION_ID_KEY, sessionId);
                }
                if (mode != null && !mode.isEmpty()) {
                    put(OTP_MODE_KEY, mode);
                }
                if (otp != null && !otp.isEmpty()) {
                    put(OTP_KEY, otp);
                }
            }
        };

        String endpoint = null;
        // Maps the step to its sub-path; for example, SELECT_MODE posts to totp_consent/mode.
        switch (step) {
            case REQUEST_MODES:
                endpoint = TOTP_CONSENT_CALL;
                break;
            case SELECT_MODE:
                endpoint = TOTP_CONSENT_CALL + "/mode";
                break;
            case CONFIRM_OTP:
                endpoint = TOTP_CONSENT_CALL + "/otp";
                break;
        }

        // Copied to a final local so the anonymous builder below can capture it.
        final String finalEndpoint = endpoint;
        final Request request = new Request.Builder() {
            {
                post(jsonRequestBody(json));
                url(baseUrl + finalEndpoint);
            }
        }.build();
        return sendRequest(request);
    }

    // Runs the call synchronously on the calling thread and blocks until the response is read or
    // the call fails.
    private SIDResponse sendRequest(Request request) {

        try {
            Response response = client.newCall(request).execute();
            int code = response.code();
            boolean success = response.isSuccessful();
            ResponseBody responseBody = response.body();
            // string() reads the whole body into memory and closes it; a missing body becomes the
            // empty string.
            String body = responseBody == null ? "" : responseBody.string();
            return new SIDResponse(success, code, body);
        } catch (IOException e) {
            // Any IOException, including exhausted retries and timeouts, becomes an unsuccessful
            // response with code -1 and the exception message as the body.
            return new SIDResponse(false, -1, e.getMessage());
        }
    }


    // Serialises with toJSONString and labels the body as UTF-8 JSON; the media type is parsed
    // again on every call.
    private RequestBody jsonRequestBody(JSONObject jsonObject) {
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        return RequestBody.create(jsonObject.toJSONString(), JSON);
    }
}
