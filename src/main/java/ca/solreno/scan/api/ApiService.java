/*
 * Retrofit interface for the backend's REST endpoints, all under /api/v1. Each method only builds
 * a Call; nothing is sent until the caller executes or enqueues it, and a Call can run once, so it
 * must be cloned to retry. Most vehicle endpoints take the VIN and country code as query
 * parameters. Per-feature "process" endpoints come in pairs: a GET reads state and a POST sends a
 * request body to the same path. Bodies and replies go through the converter set on the Retrofit
 * instance.
 */
package ca.solreno.scan.api;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Path prefix shared by every endpoint below.
     */
    final static String apiRoute = "/api/v1";

    /**
     * Every path starts with "/", so Retrofit treats it as absolute: it keeps only the host of the
     * base URL and drops any path the base URL has.
     */
    @GET("/api/v1/login")
    Call<LoginResponse> login(@Header("Authorization") String auth);

    /**
     * The make, year and model lookups all use this one path, so the server can only tell them
     * apart by method and body: a GET with no body lists makes.
     */
    @GET("/api/v1/get_vehicle_list")
    Call<VehicleModelResponse> getMakeList();

    /**
     * The year and model calls send the same request type to the same path; on the client side
     * only the method name differs, so the request contents decide what comes back.
     */
    @POST("/api/v1/get_vehicle_list")
    Call<VehicleModelResponse> getYearList(@Body VehicleModelRequest request);

    @POST("/api/v1/get_vehicle_list")
    Call<VehicleModelResponse> getModelList(@Body VehicleModelRequest request);

    @GET("/api/v1/get_vin_by_frame_number")
    Call<FrameNumberVinResponse> getVinByFrameNumber(@Query("frame_number") String frameNumber);


    @GET("/api/v1/vehicle_info")
    Call<VehicleInfoResponse> getVehicleInfo(@Query("vin") String vin, @Query("country") String countryCode);


    /**
     * Process pair for crash scans: the GET reads the state for a VIN and country, and the POST
     * sends a CrashScanProcessRequest for the same keys. The Techstream, diagnostics, DriveClean
     * and GM ASCM pairs below follow the same shape.
     */
    @GET("/api/v1/crash_scan_process")
    Call<CrashScanProcessResponse> getCrashScanProcess(@Query("vin") String vin, @Query("country") String countryCode);

    @POST("/api/v1/crash_scan_process")
    Call<CrashScanProcessResponse> postCrashScanProcess(@Query("vin") String vin, @Query("country") String countryCode,
                                                        @Body CrashScanProcessRequest crashScanProcessRequest);


    @GET("/api/v1/techstream_process")
    Call<TechstreamProcessResponse> getTechstreamProcess(@Query("vin") String vin, @Query("country") String countryCode);

    @POST("/api/v1/techstream_process")
    Call<TechstreamProcessResponse> postTechstreamProcess(@Query("vin") String vin, @Query("country") String countryCode,
                                                          @Body TechstreamProcessRequest techstreamProcessRequest);


    @GET("/api/v1/enhanced_diagnostics_process")
    Call<DiagnosticProcessResponse> getDiagnosticsProcess(@Query("vin") String vin, @Query("country") String countryCode);

    @POST("/api/v1/enhanced_diagnostics_process")
    Call<DiagnosticProcessResponse> postDiagnosticsProcess(@Query("vin") String vin, @Query("country") String countryCode,
                                                           @Body DiagnosticProcessRequest diagnosticProcessRequest);


    @GET("/api/v1/drive_clean_process")
    Call<DriveCleanProcessResponse> getDriveCleanProcess(@Query("vin") String vin, @Query("country") String countryCode);

    @POST("/api/v1/drive_clean_process")
    Call<DriveCleanProcessResponse> postDriveCleanProcess(@Query("vin") String vin, @Query("country") String countryCode,
                                                          @Body DriveCleanProcessRequest driveCleanProcessRequest);


    @GET("/api/v1/gm_ascm_process")
    Call<GmAscmProcessResponse> getGmAscmProcess(@Query("vin") String vin, @Query("country") String countryCode);

    @POST("/api/v1/gm_ascm_process")
    Call<GmAscmProcessResponse> postGmAscmProcess(@Query("vin") String vin, @Query("country") String countryCode,
                                                  @Body GmAscmProcessRequest gmAscmProcessRequest);

    /**
     * POST twin of getVehicleInfo above, sharing its path and response type.
     */
    @POST("/api/v1/vehicle_info")
    Call<VehicleInfoResponse> postVehicleInfo(@Query("vin") String vin, @Query("country") String countryCode,
                                              @Body VehicleInfoRequest vehicleInfoRequest);

    /**
     * The support checks are read-only and have no POST counterpart.
     */
    @GET("/api/v1/crash_scan_support")
    Call<CrashScanSupportResponse> getCrashScanSupport(@Query("vin") String vin, @Query("country") String countryCode);

    @GET("/api/v1/techstream_support")
    Call<TechstreamSupportResponse> getTechstreamSupport(@Query("vin") String vin, @Query("country") String countryCode);

    @GET("/api/v1/enhanced_diagnostics_support")
    Call<DiagnosticSupportResponse> getDiagnosticsSupport(@Query("vin") String vin, @Query("country") String countryCode);

    @GET("/api/v1/gm_ascm_support")
    Call<GmAscmSupportResponse> getGmAscmSupport(@Query("vin") String vin, @Query("country") String countryCode);


    @POST("/api/v1/send_claim_info")
    Call<SendClaimInfoResponse> sendClaimInfo(@Body ClaimInfo claimInfo);

    @GET("/api/v1/get_claim_info")
    Call<GetClaimInfoResponse> getClaimInfo(@Query("id") String claimId);

    @GET("/api/v1/get_latest_app_version")
    Call<LatestAppVersionResponse> getLatestAppVersion(@Query("name") String packageName);

    @GET("/api/v1/get_app_config")
    Call<AppConfigResponse> getAppConfig(@Query("organization_key") String organizationKey);

    @GET("/api/v1/get_represented_clients")
    Call<RepresentedClientsResponse> getRepresentedClients(@Query("organization_key") String organizationKey);

    @POST("/api/v1/post_scan_task")
    Call<PostScanTaskResponse> postScanTask(@Body PostScanTaskRequest scanTaskRequest);

    @POST("/api/v1/send_error_message")
    Call<ErrorMessageResponse> sendErrorToServer(@Body ErrorMessage payload);

    /**
     * Takes the same payload and reply types as sendEmail; only the path differs.
     */
    @POST("/api/v1/send_scan_meta_data")
    Call<EmailResponse> sendScanMetaData(@Body EmailPayload payload);

    @POST("/api/v1/send_email")
    Call<EmailResponse> sendEmail(@Body EmailPayload payload);

    @Multipart
    @POST("/api/v1/s3_bucket_upload")
    Call<PhotoUploadResponse> uploadPhoto(
            @Part MultipartBody.Part imageToUpload,
            @Part MultipartBody.Part data);

    /**
     * Results are paged: offset is how many to skip and limit the page size. Retrofit turns both
     * ints into query strings.
     */
    @GET("/api/v1/get_appointments_for_customer")
    Call<VehicleRequestSummaryResponse> getAppointmentsForCustomer(
            @Query("email") String email, @Query("offset") int offset, @Query("limit") int limit);
}
