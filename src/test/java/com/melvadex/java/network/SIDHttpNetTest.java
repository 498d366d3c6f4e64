/*
 * Tests SIDHttpNet against a fresh MockWebServer in each test. A test queues canned responses,
 * makes its calls, then takes the recorded requests in the order they were sent and checks the
 * method, path and JSON body of each.
 */
package com.melvadex.java.network;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SIDHttpNetTest {
    /**
     * Holds errors, user_errors and success, which the tests expect to be dropped from the upload
     * and status bodies.
     */
    private static final String JOB = "{\"partner_params\":{\"user_id\":\"u1\",\"job_id\":\"j1\"},"
            + "\"smile_client_id\":\"p1\",\"errors\":[],\"user_errors\":[],\"success\":true}";

    private MockWebServer server;
    private SIDHttpNet net;

    @BeforeEach
    void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        net = new SIDHttpNet(server.url("/v1/").toString());
    }

    @AfterEach
    void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * takeRequest waits for the next recorded request, so the takes must follow the order of the
     * calls.
     */
    private RecordedRequest take(String method, String path) throws Exception {
        RecordedRequest request = server.takeRequest();
        assertEquals(method, request.getMethod());
        assertEquals(path, request.getPath());
        return request;
    }

    private JSONObject json(String method, String path) throws Exception {
        // json-simple parses JSON integers as Long, which is why the tests compare against 1L, 5L
        // and 42L.
        return (JSONObject) new JSONParser().parse(take(method, path).getBody().readUtf8());
    }

    private void answer(int times) {
        for (int i = 0; i < times; i++) {
            // Each body has its own index, {"ok":0}, {"ok":1} and so on, so an assertion can tell
            // which queued response a call returned.
            server.enqueue(new MockResponse().setBody("{\"ok\":" + i + "}"));
        }
    }

    @Test
    void doAuthPostsTheJobAndLeavesOutAnEmptyUserId() throws Exception {
        answer(2);
        // The user id is empty, and the test expects user_id to be missing from the body, not sent
        // as "".
        SIDResponse response = net.doAuth(true, 1, "j1", "", "p1", "t", "NG", "BVN",
                false, true, false, true);
        assertTrue(response.isSuccess());
        assertEquals(200, response.getCode());
        assertEquals("{\"ok\":0}", response.getBody());
        JSONObject body = json("POST", "/v1/auth_smile");
        assertFalse(body.containsKey(SIDHttpNet.USER_ID_KEY));
        assertEquals(false, body.get(SIDHttpNet.SIGNATURE_KEY));
        assertEquals("p1", body.get(SIDHttpNet.PARTNER_ID_KEY));
        assertEquals(1L, body.get(SIDHttpNet.JOB_TYPE_KEY));
        assertEquals(true, body.get("use_enrolled_image"));

        // Uses the overload with one more boolean, which the test expects to produce
        // update_enrolled_image.
        net.doAuth(false, 5, "j2", "u2", "p1", "t", "NG", "BVN", true, false, true, false, true);
        body = json("POST", "/v1/auth_smile");
        assertEquals("u2", body.get(SIDHttpNet.USER_ID_KEY));
        assertEquals(true, body.get(SIDHttpNet.SIGNATURE_KEY));
        assertEquals(true, body.get("update_enrolled_image"));
    }

    @Test
    void getServicesGetsTheList() throws Exception {
        answer(1);
        assertEquals("{\"ok\":0}", net.getServices().getBody());
        take("GET", "/v1/services");
    }

    @Test
    void getUploadLinkBuildsTheUploadRequest() throws Exception {
        answer(2);
        // Job type 6 with a callback URL and an extra partner param k. The test expects all three
        // in the body.
        net.getUploadLink(JOB, 6, "f.zip", "http://cb", Map.of("k", "v"), true, "java", "1.0", true);
        JSONObject body = json("POST", "/v1/upload");
        JSONObject params = (JSONObject) body.get(SIDHttpNet.PARTNER_PARAMS_KEY);
        assertEquals(6L, params.get(SIDHttpNet.JOB_TYPE_KEY));
        assertEquals("v", params.get("k"));
        assertEquals("f.zip", body.get(SIDHttpNet.FILE_NAME_KEY));
        assertEquals("http://cb", body.get(SIDHttpNet.CALLBACK_URL_KEY));
        assertEquals(true, body.get("use_enrolled_image"));
        assertEquals(true, ((JSONObject) ((JSONObject) body.get(SIDHttpNet.CONSENT_INFORMATION_KEY))
                .get(SIDHttpNet.CONSENTED_KEY)).get(SIDHttpNet.CONSENTED_KEY_DOCUMENT_INFO));
        // The status fields of JOB must not be copied into the upload request.
        assertFalse(body.containsKey(SIDHttpNet.ERRORS_KEY) || body.containsKey(SIDHttpNet.USER_ERRORS_KEY)
                || body.containsKey(SIDHttpNet.SUCCESS_KEY));

        // No callback and a job type other than 6; an extra job_type replaces the argument.
        net.getUploadLink(JOB, 1, "f.zip", "", Map.of(SIDHttpNet.JOB_TYPE_KEY, "9"), true, "java", "1.0", false);
        body = json("POST", "/v1/upload");
        assertFalse(body.containsKey(SIDHttpNet.CALLBACK_URL_KEY) || body.containsKey("use_enrolled_image"));
        // The replacing value stays the string "9", not a number.
        assertEquals("9", ((JSONObject) body.get(SIDHttpNet.PARTNER_PARAMS_KEY)).get(SIDHttpNet.JOB_TYPE_KEY));
    }

    @Test
    void uploadJsonPutsAZipWithInfoJson() throws Exception {
        answer(1);
        List<Integer> progress = new ArrayList<>();
        SIDResponse response = net.upload(server.url("/bucket/f.zip").toString(), JOB, "f.zip", progress::add);
        assertEquals(200, response.getCode());
        RecordedRequest request = take("PUT", "/bucket/f.zip");
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        // ISO-8859-1 maps each byte to one char and back, so the binary zip part can be turned
        // back into the same bytes at the next step.
        String part = request.getBody().readString(ISO_8859_1);
        assertTrue(part.contains("name=\"file\"; filename=\"f.zip\""));
        // The zip starts at its PK signature, which skips the multipart headers. ZipInputStream
        // reads only the first entry, so the trailing boundary does no harm.
        byte[] zip = part.substring(part.indexOf("PK")).getBytes(ISO_8859_1);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("info.json", entry.getName());
            assertEquals(new JSONParser().parse(JOB), new JSONParser().parse(new String(in.readAllBytes())));
        }
        // Only the last update is checked: it must reach 100.
        assertEquals(100, progress.get(progress.size() - 1));
    }

    @Test
    void uploadFilePutsTheFileAsAZipBody(@TempDir Path dir) throws Exception {
        answer(1);
        // 20000 zero bytes, a size for which the test expects more than one progress update.
        File file = Files.write(dir.resolve("job.zip"), new byte[20000]).toFile();
        List<Integer> progress = new ArrayList<>();
        net.upload(server.url("/bucket/job.zip").toString(), file, progress::add);
        RecordedRequest request = take("PUT", "/bucket/job.zip");
        assertEquals("application/zip", request.getHeader("Content-Type"));
        // A file is sent as the raw body with exactly its size, not wrapped in multipart.
        assertEquals(20000, request.getBodySize());
        assertEquals(100, progress.get(progress.size() - 1));
        assertTrue(progress.size() > 1);
    }

    @Test
    void checkJobStatusPostsFieldsOrRawJson() throws Exception {
        answer(2);
        net.checkJobStatus("sec", 42L, "u1", "j1", "p1");
        JSONObject body = json("POST", "/v1/job_status");
        // With separate fields, image_links and history are sent as the string "true". With raw
        // JSON below, history is the boolean true.
        assertEquals("true", body.get(SIDHttpNet.IMAGE_LINKS_KEY));
        assertEquals("true", body.get(SIDHttpNet.HISTORY_KEY));
        assertEquals(42L, body.get(SIDHttpNet.TIMESTAMP_KEY));
        assertEquals("sec", body.get(SIDHttpNet.SEC_KEY));

        net.checkJobStatus(JOB);
        body = json("POST", "/v1/job_status");
        // The ids come from JOB: user_id and job_id from partner_params, and the partner id from
        // smile_client_id.
        assertEquals("u1", body.get(SIDHttpNet.USER_ID_KEY));
        assertEquals("j1", body.get(SIDHttpNet.JOB_ID_KEY));
        assertEquals("p1", body.get(SIDHttpNet.PARTNER_ID_KEY));
        assertEquals(true, body.get(SIDHttpNet.HISTORY_KEY));
        assertFalse(body.containsKey(SIDHttpNet.ERRORS_KEY));
    }

    @Test
    void verifyIdPostsToIdVerificationOrV2Verify() throws Exception {
        answer(2);
        // The extra map's id_number, 456, is expected to replace the argument 123.
        net.verifyID(JOB, "p1", 5, "NG", "BVN", "123", Map.of("k", "v"),
                Map.of(SIDHttpNet.ID_NUMBER_KEY, "456"), "java", "1.0");
        JSONObject body = json("POST", "/v1/id_verification");
        assertEquals("456", body.get(SIDHttpNet.ID_NUMBER_KEY));
        assertEquals("v", ((JSONObject) body.get(SIDHttpNet.PARTNER_PARAMS_KEY)).get("k"));
        assertEquals(5L, ((JSONObject) body.get(SIDHttpNet.PARTNER_PARAMS_KEY)).get(SIDHttpNet.JOB_TYPE_KEY));

        // With null maps and the added true flag, the request goes to /v2/verify and keeps the
        // argument 123.
        net.verifyID(JOB, "p1", 5, "NG", "BVN", "123", null, null, true, "java", "1.0");
        assertEquals("123", json("POST", "/v2/verify").get(SIDHttpNet.ID_NUMBER_KEY));
    }

    @Test
    void consentStepsPostToTheirEndpoints() throws Exception {
        answer(3);
        net.consentInit("sig", "1", "NG", "BVN", "123", "p1");
        JSONObject body = json("POST", "/v1/totp_consent");
        // The init step sends only six fields, with no session id, mode or otp.
        assertEquals(6, body.size());

        net.consentSelectMode("sig", "1", "NG", "BVN", "123", "p1", "s1", "sms");
        body = json("POST", "/v1/totp_consent/mode");
        assertEquals("s1", body.get(SIDHttpNet.SESSION_ID_KEY));
        assertEquals("sms", body.get(SIDHttpNet.OTP_MODE_KEY));
        assertNull(body.get(SIDHttpNet.OTP_KEY));

        // The mode is empty, so otp_mode is expected to be left out.
        net.consentSubmitOTP("sig", "1", "NG", "BVN", "123", "p1", "s1", "", "999");
        body = json("POST", "/v1/totp_consent/otp");
        assertEquals("999", body.get(SIDHttpNet.OTP_KEY));
        assertFalse(body.containsKey(SIDHttpNet.OTP_MODE_KEY));
    }

    @Test
    void serverErrorsAreSentAgainAtMostFourTimes() throws Exception {
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setResponseCode(500).setBody("e" + i));
        }
        SIDResponse response = net.getServices();
        // Four attempts in all; the call then returns the last 500 and its body e3.
        assertEquals(4, server.getRequestCount());
        assertFalse(response.isSuccess());
        assertEquals(500, response.getCode());
        assertEquals("e3", response.getBody());

        // A code below 500 ends the retries, and its body comes back.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        response = net.getServices();
        // Six requests: the four above, plus the 503 that was retried and the 404 that ended it.
        assertEquals(6, server.getRequestCount());
        assertEquals(404, response.getCode());
        assertEquals("missing", response.getBody());
    }

    @Test
    void aFailureToConnectComesBackAsCodeMinusOne() throws Exception {
        String url = server.url("/v1/").toString();
        // Nothing is listening anymore, so the connection fails and no http code is received.
        server.shutdown();
        SIDResponse response = new SIDHttpNet(url).getServices();
        assertFalse(response.isSuccess());
        assertEquals(-1, response.getCode());
    }
}
