/*
 * Sends a sample sequence of calls to SIDHttpNet and prints the http code and body of each. The
 * same job JSON string feeds both getUploadLink and upload. The upload target is read from the
 * getUploadLink response, so those two calls must run in that order.
 */
import com.melvadex.java.network.SIDHttpNet;
import com.melvadex.java.network.SIDResponse;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Runs the main flow of SIDHttpNet against the server at the base URL given as the first
 * argument (http://localhost:8080/v1/ when none is given): auth, upload link, upload, job status.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String baseUrl = args.length > 0 ? args[0] : "http://localhost:8080/v1/";
        SIDHttpNet net = new SIDHttpNet(baseUrl);
        String partnerId = "example-partner";
        String userId = "example-user";
        String jobId = "example-job";
        // Built once so the upload link request and the upload carry the same smile_client_id and
        // partner_params.
        String job = "{\"smile_client_id\":\"" + partnerId + "\",\"partner_params\":"
                + "{\"user_id\":\"" + userId + "\",\"job_id\":\"" + jobId + "\"}}";

        print("doAuth", net.doAuth(true, 1, jobId, userId, partnerId, "example-token", "NG", "BVN",
                false, false, false, false));

        SIDResponse link = net.getUploadLink(job, 1, "example.zip", "", Map.of(), false,
                "java", "1.0.0", true);
        print("getUploadLink", link);

        // The body must be a JSON object. Otherwise parse throws and main ends before the upload,
        // and without an upload_url key uploadUrl is null.
        String uploadUrl = (String) ((JSONObject) new JSONParser().parse(link.getBody())).get("upload_url");
        print("upload", net.upload(uploadUrl, job, "example.zip",
                progress -> System.out.println("upload progress: " + progress + "%")));

        // The timestamp is the current time in milliseconds and goes into the status request.
        print("checkJobStatus", net.checkJobStatus("example-sec-key", System.currentTimeMillis(),
                userId, jobId, partnerId));
    }

    private static void print(String call, SIDResponse response) {
        System.out.println(call + ": " + response.getCode() + " " + response.getBody());
    }
}
